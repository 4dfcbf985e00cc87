/*
 * Workflow block sub-types keyed by string codes "0" through "22", resolved by from with exact
 * matching, so "07" or null gives null.
 */
package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents various sub-types of workflow blocks in a chat interface.
 */
enum class ChatWorkflowBlockSubType(val value: String) {
    None("0"),
    Boolean("1"),
    Buttons("2"),
    Dropdown("3"),
    MultiSelect("4"),
    List("5"),
    Card("6"),
    Text("7"),
    TextArea("8"),
    Date("9"),
    DateTime("10"),
    Number("11"),
    Decimal("12"),
    Regex("13"),
    /**
     * The Branch variants, "14" to "17", have their own codes apart from Buttons, Dropdown, List
     * and Card.
     */
    ButtonsBranch("14"),
    DropdownBranch("15"),
    ListBranch("16"),
    CardBranch("17"),
    Name("18"),
    Email("19"),
    Phone("20"),
    LinkRequester("21"),
    Url("22");

    companion object {
        fun from(value: String?): ChatWorkflowBlockSubType? = ChatWorkflowBlockSubType.entries.find { it.value == value }
    }

    /**
     * Represents the types of fields that can be updated in SetConversationField workflow block.
     */
    enum class FieldUpdateTypeEnum(val value: String) {
        chatAgentId("chatAgentId"),
        chatGroupId("chatGroupId"),
        chatStateId("chatStateId"),
        /**
         * chatRequesterId is the one constant whose value, "requester", differs from its name.
         */
        chatRequesterId("requester")
    }
}
