package com.evdevex.bolddeskandroidchatSDK.view.widgets

/** Horizontal alignment modes the content surface can render. */
enum class ContentTextAlignment { LEFT, CENTER }
