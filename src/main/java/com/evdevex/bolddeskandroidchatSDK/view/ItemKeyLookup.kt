/*
 * Maps an index to the key of the item at that position.
 */
package com.evdevex.bolddeskandroidchatSDK.view

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
