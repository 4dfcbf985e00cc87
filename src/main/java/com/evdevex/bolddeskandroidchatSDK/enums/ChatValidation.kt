/*
 * Input validation kinds keyed by integer codes that start at 1.
 */
package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents the types of validation to apply on user input in the chat.
 *
 * @property none No validation is applied.
 * @property email Validate the input as an email address.
 */
enum class ChatValidation(val value: Int) {
    none(1),
    email(2);

    companion object {
        /**
         * Returns null for a null code or for any code other than 1 or 2, such as 0.
         */
        fun fromValue(value: Int?): ChatValidation? {
            return ChatValidation.entries.find { it.value == value }
        }
    }
}
