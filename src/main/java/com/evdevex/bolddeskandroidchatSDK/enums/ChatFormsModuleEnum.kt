package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Enum class representing different modules in the chat forms' flow.
 *
 * This enum defines the contexts in which a form can be used during
 * a chat session, such as workflows, general form usage, or AI-based interactions.
 */
enum class ChatFormsModuleEnum(val value: String) {
    /**
     * Represents the use of a form within a workflow.
     */
    Workflow("1"),

    /**
     * Represents general-purpose form use.
     */
    General("2"),

    /**
     * Represents a form used as part of an AI-driven chat interaction.
     */
    AI("3");


    /**
     * Companion object containing a helper function to retrieve a [ChatFormsModuleEnum] instance
     * based on its string value.
     */
    companion object {
        /**
         * Returns the [ChatFormsModuleEnum] that matches the given string [value], or `null` if no match is found.
         *
         * @param value The string representation of the form module (e.g., "1", "2", "3").
         * @return The corresponding [ChatFormsModuleEnum], or `null` if the value is unknown or `null`.
         */
        fun from(value: String?): ChatFormsModuleEnum? = entries.find { it.value == value }
    }
}
