/*
 * Suspending predicate that is true only for counts above zero.
 */
package com.evdevex.bolddeskandroidchatSDK.view

internal class ChatContentListPositiveCountPredicate : suspend (Int) -> Boolean {
    override suspend fun invoke(p1: Int): Boolean = p1 > 0
}
