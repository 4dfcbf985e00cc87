/*
 * Links one parent field option id to a list of child option ids.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class DependencyMapping(
    val parentFieldOptionId: Int,
    val childFieldOptionId: List<Int>
)
