/*
 * Launcher button settings: text, position, icon URL and paddings, all required and non-nullable.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class LauncherSettings(
    val text: String,
    val position: String,
    val displayOption: Int,
    val launcherIconUrl: String,
    val verticalPadding: Int,
    val horizontalPadding: Int
)
