/*
 * File record; only url and cID are mutable, and rawFile and cID default to null.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class IFile(
    var url: String,
    val size: Long,
    val name: String,
    val mediaType: String,
    val disposition: String,
    val rawFile: FileInfo ? = null,
    var cID:String ?= null
)
