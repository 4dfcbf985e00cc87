/*
 * Gets the key for an index by applying the key function to items at that index.
 */
package com.evdevex.bolddeskandroidchatSDK.view

private class ChatContentItemKeyProvider(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
