/*
 * Tracks a streamed reply: text gathered so far, last sequence number, final-content flag.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class StreamingContext(
    var accumulatedText: String = "",
    var lastSequenceNumber: Int = -1,
    var hasFinalContent: Boolean = false
)
