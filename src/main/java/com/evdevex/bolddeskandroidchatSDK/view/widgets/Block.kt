/*
 * Sealed union of content blocks: HTML text, code text, or an image reference.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

sealed class Block {
    data class Html(val html: String) : Block()
    data class Code(val code: String) : Block()
    data class Image(val url: String, val alt: String,val name:String) : Block()
}
