/*
 * Animates a carousel list to an item index from a coroutine.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

import androidx.compose.foundation.lazy.LazyListState

/**
 * Smoothly scrolls the carousel list to the given item index.
 */
suspend fun carouselAnimateScrollToItem(listState: LazyListState, target: Int) {
    // Suspends until the animation ends.
    listState.animateScrollToItem(target)
}
