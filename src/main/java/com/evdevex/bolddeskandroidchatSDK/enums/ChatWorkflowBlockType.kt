/*
 * Workflow block types keyed by sparse string codes: "3" through "12", then "25", "30" and "32". A
 * string code resolves through from, and a code outside this set yields null rather than an
 * exception, so callers must handle null.
 */
package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Enum class representing different types of chat workflow blocks.
 *
 * Each enum constant is associated with a unique string value that identifies
 * the specific type of workflow block.
 *
 * Example usage:
 * ```
 * val blockType = ChatWorkflowBlockType.from("3")
 * when (blockType) {
 *     ChatWorkflowBlockType.GetCustomerDetails -> {
 *         // Logic for getting customer details
 *     }
 *     else -> {
 *         // Default logic
 *     }
 * }
 * ```
 */
enum class ChatWorkflowBlockType(val value: String) {
    GetCustomerDetails("3"),
    GetPickerInput("4"),
    GetTextInput("5"),
    SendTextMessage("6"),
    SetConversationField("7"),
    AutoAssignment("8"),
    BranchOnConversationField("9"),
    BranchOnPickerInput("10"),
    CallAnotherWorkflow("11"),
    EndCurrentWorkflow("12"),
    /**
     * Codes are not contiguous, so "13" to "24" and the other gaps map to no constant.
     */
    Scheduler("25"),
    ContactForm("30"),
    GetFileInput("32");

    companion object {
        /**
         * Converts a string value into the corresponding [ChatWorkflowBlockType].
         *
         * @param value The string value representing the chat workflow block type.
         * @return The matching [ChatWorkflowBlockType] or `null` if no match is found.
         */
        fun from(value: String?): ChatWorkflowBlockType? {
            // Scans entries in declaration order and returns the first equal value, so codes must
            // stay unique for a lookup to be unambiguous.
            return ChatWorkflowBlockType.entries.find { it.value == value }
        }
    }
}
