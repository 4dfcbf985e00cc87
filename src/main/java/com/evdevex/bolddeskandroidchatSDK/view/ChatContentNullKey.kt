/*
 * Key function that returns null for every item, whatever it is.
 */
package com.evdevex.bolddeskandroidchatSDK.view

internal object ChatContentNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
