package com.evdevex.bolddeskandroidchatSDK.view.widgets

/** Typographic scale a content line renders in. */
enum class ContentFontStyle { SMALL, BODY_MEDIUM }
