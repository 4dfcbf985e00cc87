/*
 * Enumerates the two directions a carousel arrow can point.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

enum class CarouselArrowDirection {
    LEFT,
    RIGHT
}
