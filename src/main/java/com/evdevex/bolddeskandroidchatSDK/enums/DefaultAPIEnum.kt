/*
 * Maps default contact API field names to constants; from matches the exact camelCase key, so
 * "EmailId" returns null.
 */
package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Enum class representing default API fields used in the chat SDK.
 */
enum class DefaultAPIEnum(val value: String) {
    /**
     * Constant names are upper snake case, while the values keep the API's camelCase spelling.
     */
    EMAIL_ID("emailId"),
    CONTACT_PHONE_NO("contactPhoneNo"),
    CONTACT_NAME("contactName");

    companion object {

        /**
         * Get the DefaultAPIEnum from a string value.
         *
         * @param value The string value representing the API field name.
         * @return The DefaultAPIEnum associated with the given API field, or null if not found.
         */
        fun from(value: String?): DefaultAPIEnum? = entries.find { it.value == value }
    }
}
