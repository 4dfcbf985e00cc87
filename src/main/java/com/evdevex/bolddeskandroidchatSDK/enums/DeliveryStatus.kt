/*
 * Message delivery states keyed by string codes "0" to "6"; from returns the constant with an
 * exactly equal code, or null for unknown or null input.
 */
package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents the status of message delivery in the chat.
 *
 * @property Undelivered The message has not been delivered.
 * @property Sent The message has been sent.
 * @property Delivered The message has been delivered to the recipient.
 * @property Seen The message has been seen by the recipient.
 * @property ToSent The message is pending to be sent.
 * @property NotSent The message failed to send.
 * @property Uploading The message is being uploaded.
 */
enum class DeliveryStatus(val value: String) {
    Undelivered("0"),
    Sent("1"),
    Delivered("2"),
    Seen("3"),
    /**
     * The codes do not form a progression when compared as numbers: NotSent ("5") is higher than
     * Seen ("3").
     */
    ToSent("4"),
    NotSent("5"),
    Uploading("6");

    companion object {
        fun from(value: String?): DeliveryStatus? = DeliveryStatus.entries.find { it.value == value }
    }
}
