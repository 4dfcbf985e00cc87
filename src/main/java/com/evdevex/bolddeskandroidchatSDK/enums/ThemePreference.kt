package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents the theme the SDK shows; value is the theme name the server sends.
 */
enum class ThemePreference(val value: String) {
    LIGHT("light"),
    DARK("dark"),
    SYSTEM("system")
}
