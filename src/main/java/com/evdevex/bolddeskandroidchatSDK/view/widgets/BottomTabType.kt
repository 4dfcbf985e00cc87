/*
 * Enumerates the two bottom tab choices: help and chat.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

enum class BottomTabType {
    HELP,
    CHAT
}
