package com.evdevex.bolddeskandroidchatSDK.view.widgets

import androidx.compose.foundation.lazy.LazyListState

/**
 * Smoothly scrolls the carousel list to the given item index.
 */
suspend fun carouselScrollToItemAt3(listState: LazyListState, target: Int) {
    listState.animateScrollToItem(target)
}
