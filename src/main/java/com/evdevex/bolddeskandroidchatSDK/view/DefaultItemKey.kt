/*
 * Item key function that ignores its argument and always returns null.
 */
package com.evdevex.bolddeskandroidchatSDK.view

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
