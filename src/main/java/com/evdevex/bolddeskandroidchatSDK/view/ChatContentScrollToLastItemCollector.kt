/*
 * Each time a value is received, scrolls a LazyListState to the end of its last item, waiting
 * first until the list has items and a frame has passed.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal class ChatContentScrollToLastItemCollector(private val listState: LazyListState) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Wait until the list has items, then one frame so the layout is current before scrolling
        snapshotFlow { listState.layoutInfo.totalItemsCount }.first(PositiveCountPredicate())
        withFrameNanos { }
        // The count is read again after the frame wait, so items added meanwhile are included; for
        // example, 5 items gives index 4.
        val size = listState.layoutInfo.totalItemsCount
        val lastIndex = size - 1
        // This guards the case where the list has emptied again during the frame wait.
        if (lastIndex < 0) return
        // The very large offset asks to scroll far past the start of the item, and the list is
        // then held at its end, so a last item taller than the viewport shows its bottom.
        listState.scrollToItem(lastIndex, Int.MAX_VALUE)
    }
}
