package com.evdevex.bolddeskandroidchatSDK.models

/**
 * An item of an AI response carousel or picker: the same shape as a dropdown entry.
 */
typealias CarouselItem = DropdownItemModel
