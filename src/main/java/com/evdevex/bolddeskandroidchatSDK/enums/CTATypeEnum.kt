package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Enum class representing different types of call-to-action (CTA) actions in the chat SDK.
 *
 * Each enum constant corresponds to a specific action the user can take (e.g., sending an email,
 * calling support, opening a website, or sending an SMS).
 */
enum class CTATypeEnum(val value: String) {
    /**
     * Action to open a website.
     */
    OpenWebsite("1"),

    /**
     * Action to send an email.
     */
    SendEmail("2"),

    /**
     * Action to initiate a phone call to support.
     */
    CallSupport("3"),

    /**
     * Action to send an SMS message.
     */
    SendSMS("4");


    /**
     * Companion object containing a helper function to retrieve a [CTATypeEnum] instance
     * based on its string value.
     */
    companion object {
        /**
         * Returns the [CTATypeEnum] that matches the given string [value], or `null` if no match is found.
         *
         * @param value The string representation of the CTA type (e.g., "1", "2", "3", "4").
         * @return The corresponding [CTATypeEnum], or `null` if the value is unknown or `null`.
         */
        fun from(value: String?): CTATypeEnum? = entries.find { it.value == value }
    }
}
