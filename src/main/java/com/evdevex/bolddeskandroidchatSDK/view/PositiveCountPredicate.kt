/*
 * Suspending predicate that is true only for counts above zero.
 */
package com.evdevex.bolddeskandroidchatSDK.view

internal class PositiveCountPredicate : suspend (Int) -> Boolean {
    override suspend fun invoke(count: Int): Boolean = count > 0
}
