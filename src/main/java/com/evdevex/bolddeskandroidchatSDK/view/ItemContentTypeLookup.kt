/*
 * Maps an index to its item's content type, which may be null.
 */
package com.evdevex.bolddeskandroidchatSDK.view

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
