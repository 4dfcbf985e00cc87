/*
 * Internal bundle of four Int resource ids, one per font weight.
 */
package com.evdevex.bolddeskandroidchatSDK.models

internal data class AppFontResourceIds(
    val normal: Int,
    val medium: Int,
    val semiBold: Int,
    val bold: Int
)
