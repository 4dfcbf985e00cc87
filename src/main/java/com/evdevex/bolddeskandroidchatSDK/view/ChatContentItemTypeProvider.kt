/*
 * Gets the content type for an index by applying the content-type function to items at that index.
 */
package com.evdevex.bolddeskandroidchatSDK.view

internal class ChatContentItemTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
