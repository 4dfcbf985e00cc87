/*
 * Resolves a theme preference to light or dark and builds the chat UI's Material theme.
 * applyThemeFromServer picks the preference (the SDK setting first, then the server string),
 * stores it in ThemeManager and passes the resolved dark flag to ColorTheme.
 * BoldDeskAndroidChatSDKTheme later reads that stored preference to choose its color scheme. Small
 * helpers convert colors to and from "#RRGGBB" strings.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.enums.ThemePreference

/**
 * Gives the lowercase string that ThemeManager.getTheme returns.
 */
fun ThemePreference.toGetTheme(): String {
    return when (this) {
        ThemePreference.LIGHT  -> "light"
        ThemePreference.DARK   -> "dark"
        ThemePreference.SYSTEM -> "system"
    }
}

/**
 * Works like the dark check in BoldDeskAndroidChatSDKTheme but needs no composition; for SYSTEM it
 * reads the context's configuration.
 */
fun resolveDarkMode(
    context: Context,
    pref: ThemePreference
): Boolean = when (pref) {
    ThemePreference.LIGHT  -> false
    ThemePreference.DARK   -> true
    ThemePreference.SYSTEM -> {
        val mode = context.resources.configuration.uiMode
        // Check the night-mode bits of uiMode (values: 0x10 = light, 0x20 = dark)
        (mode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
    }
}

@SuppressLint("StateFlowValueCalledInComposition")
@Composable
fun BoldDeskAndroidChatSDKTheme(
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val systemIsDark = isSystemInDarkTheme()

    // The widget settings' theme and colour palette are applied once they load, and the colours
    // follow a later switch between light and dark.
    val context = LocalContext.current
    val widgetSettings = BoldDeskChatSDK.getOrCreateChatViewModel(context).widgetConfig?.settings?.widgetSettings
    // The host's preferred mode, else the server's theme, is settled before it is read below, so
    // the first opening after a change already shows it.
    ThemeManager.setTheme(computeThemePreferenceFrom(BoldDeskChatSDK.getTheme(), widgetSettings?.theme ?: ThemeManager.getTheme()))

    // read ThemeManager on each recomposition
    val selectedPref = ThemeManager.currentTheme.value

    val darkTheme = when (selectedPref) {
        ThemePreference.LIGHT  -> false
        ThemePreference.DARK   -> true
        ThemePreference.SYSTEM -> systemIsDark
    }

    LaunchedEffect(widgetSettings) {
        widgetSettings?.let { applyThemeFromServer(context, it.theme, it.colorPalette) }
    }
    LaunchedEffect(darkTheme) { ColorTheme.refreshForMode(darkTheme) }

    // Dynamic colors need Android 12 (S) or later. Otherwise the enclosing scheme is reused, so
    // darkTheme only changes the result on the dynamic path.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        else -> {
            MaterialTheme.colorScheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = appTypography(),
        content = content
    )
}

// An explicit SDK theme wins; otherwise fall back to the server value, defaulting to SYSTEM
fun computeThemePreferenceFrom(
    sdkTheme: BoldDeskChatSDK.SDKTheme?,
    serverThemeValue: String?
): ThemePreference {
    return when (sdkTheme) {
        BoldDeskChatSDK.SDKTheme.LIGHT  -> ThemePreference.LIGHT
        BoldDeskChatSDK.SDKTheme.DARK   -> ThemePreference.DARK
        BoldDeskChatSDK.SDKTheme.SYSTEM -> ThemePreference.SYSTEM
        else -> {
            when (serverThemeValue) {
                ThemePreference.DARK.value -> ThemePreference.DARK
                ThemePreference.LIGHT.value -> ThemePreference.LIGHT
                else -> ThemePreference.SYSTEM
            }
        }
    }
}

fun applyThemeFromServer(
    context: Context,
    serverThemeValue: String? = null,
    colorPalette: Map<String, String>? = null
): ThemePreference {

    // compute preference + apply to ThemeManager
    val preference = computeThemePreferenceFrom(BoldDeskChatSDK.getTheme(), serverThemeValue)

    // BoldDeskAndroidChatSDKTheme reads this preference back when it composes.
    ThemeManager.setTheme(preference)

    // Resolve actual dark/light for SYSTEM using configuration
    val isDark = resolveDarkMode(context, preference)

    ColorTheme.updateColors(colorPalette, isDark = isDark)

    return preference
}

@Composable
fun isAppBarColorDark(): Boolean {
    // Black (luminance 0) gives true and white (1) gives false; the cutoff 0.5 also counts as
    // true.
    return ColorTheme.appBarColor.luminance() <= 0.50f
}

/**
 * A blank server value falls back to the color, e.g. ("", Color.Red) gives "#FF0000".
 */
fun resolveHexColor(serverHex: String, color: Color): String =
    if (serverHex.isNotBlank()) serverHex.normalizeHex() else color.toHex()

/**
 * " 1A2B3C " becomes "#1A2B3C", and a leading "#" is kept.
 */
fun String.normalizeHex(): String =
    if (trim().startsWith("#")) trim() else "#${trim()}"

/**
 * Alpha is dropped and channels are truncated, e.g. (1, 0.5, 0) gives "#FF7F00".
 */
fun Color.toHex(): String = "#%02X%02X%02X".format(
    (red   * 255).toInt(),
    (green * 255).toInt(),
    (blue  * 255).toInt()
)
