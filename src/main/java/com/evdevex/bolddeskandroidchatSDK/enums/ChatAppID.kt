/*
 * Maps chat origin channels to integer codes 0 to 5; unlike the string-coded enums, it has no
 * lookup from a code back to a constant.
 */
package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents the different channels from which chat interactions can originate.
 *
 * @property Web The chat interaction originated from a web application.
 * @property Mobile The chat interaction originated from a mobile application.
 * @property API The chat interaction was initiated via an API.
 * @property InboundEmail The chat interaction started from an inbound email.
 * @property Workflow The chat interaction was triggered from a workflow.
 * @property ChatWidget The chat interaction originated from a chat widget.
 */
enum class ChatAppID(val value: Int) {
    /**
     * Codes follow declaration order, so value equals ordinal; inserting a constant earlier would
     * break that match.
     */
    Web(0),
    Mobile(1),
    API(2),
    InboundEmail(3),
    Workflow(4),
    ChatWidget(5)
}
