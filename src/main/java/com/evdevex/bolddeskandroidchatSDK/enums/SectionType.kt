package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents the sections of the widget, keyed by the section id the server sends.
 */
enum class SectionType(val value: Int) {
    KNOWLEDGE_BASE(2)
}
