/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.evdevex.bolddeskandroidchatSDK.view

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
