/*
 * Holds the chat UI's color theme as one shared singleton whose colors are Compose snapshot state,
 * so composables that read a color recompose when it is reassigned. Hex strings are parsed into
 * colors by colorFromHex, which feeds updateColors, while getBrightness, darker and the auto-text
 * helpers pick readable foregrounds. updateColors applies a CSS-variable-style palette (keys such
 * as "--brand-600") and then overwrites the mode-dependent neutrals for light or dark, remembering
 * the palette so refreshForMode can replay it on a mode switch. The getters at the end compute
 * their values on every read, with non-empty hex strings from Constants taking precedence over
 * palette colors.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.evdevex.bolddeskandroidchatSDK.common.Constants

object ColorTheme {

    // --- Hex Helpers ---

    private fun cleanHex(hex: String): String = hex.trim().removePrefix("#").filter { it.isLetterOrDigit() }

    /**
     * A character that is not a base-16 digit counts as 0, so a stray letter such as 'G' becomes a
     * zero channel instead of throwing.
     */
    private fun hexNibble(c: Char): Int = c.digitToIntOrNull(16) ?: 0

    /**
     * Same zero fallback for a two-character pair, e.g. "GG" gives 0 while "FF" gives 255.
     */
    private fun hexByte(s: String): Int = s.toIntOrNull(16) ?: 0

    /**
     * Channels are 0..255 integers clamped before being scaled to 0..1, so rgb(300, -5, 128) gives
     * red 1.0, green 0.0, blue about 0.502; alpha defaults to fully opaque.
     */
    private fun rgb(r: Int, g: Int, b: Int, a: Int = 255): Color =
        Color(
            red = r.coerceIn(0, 255) / 255f,
            green = g.coerceIn(0, 255) / 255f,
            blue = b.coerceIn(0, 255) / 255f,
            alpha = a.coerceIn(0, 255) / 255f
        )

    /**
     * Parses a hex color after trimming, dropping a leading '#' and removing every non
     * letter-or-digit character, so " #1a2b3c " and "1A-2B-3C" both parse as 1A2B3C.
     */
    fun colorFromHex(hex: String): Color {
        val clean = cleanHex(hex)
        // The branch is chosen only by the cleaned length; any length other than 3, 6 or 8,
        // including an empty string, falls to the yellow fallback at the end.
        return when (clean.length) {
            3 -> {
                // Short form duplicates each digit, since n * 17 equals the byte "nn": "1A2" gives
                // 17, 170, 34.
                val r = hexNibble(clean[0]) * 17
                val g = hexNibble(clean[1]) * 17
                val b = hexNibble(clean[2]) * 17
                rgb(r, g, b, 0xFF)
            }
            6 -> {
                val r = hexByte(clean.substring(0, 2))
                val g = hexByte(clean.substring(2, 4))
                val b = hexByte(clean.substring(4, 6))
                rgb(r, g, b, 0xFF)
            }
            // Eight digits are read as AARRGGBB with alpha first, so "80FF0000" gives alpha 128
            // and pure red.
            8 -> {
                val a = hexByte(clean.substring(0, 2))
                val r = hexByte(clean.substring(2, 4))
                val g = hexByte(clean.substring(4, 6))
                val b = hexByte(clean.substring(6, 8))
                rgb(r, g, b, a)
            }
            else -> rgb(0xFF, 0xFF, 0x00, 0xFF) // #FFFF00
        }
    }

    /**
     * Weighted sum of the 0..1 channels that weighs green most and blue least; alpha is ignored,
     * and the result stays in 0..1 because the weights add to 1.
     */
    fun getBrightness(c: Color): Float = 0.299f * c.red + 0.587f * c.green + 0.114f * c.blue

    /**
     * Darkens by subtracting a flat amount from each channel rather than scaling it, clamped at 0
     * and keeping alpha.
     */
    fun darker(c: Color, byPercent: Float = 30f): Color {
        // 30 percent becomes 0.3, so a red of 0.2 drops to 0 and a red of 0.9 drops to 0.6.
        val factor = byPercent / 100f
        return Color(
            red = maxOf(c.red - factor, 0f),
            green = maxOf(c.green - factor, 0f),
            blue = maxOf(c.blue - factor, 0f),
            alpha = c.alpha
        )
    }

    /**
     * Dark backgrounds get white text, light ones get a much darker shade of themselves; for
     * rgb(41, 112, 255) the brightness is about 0.048 + 0.258 + 0.114 = 0.42, below 0.5, so the
     * result is white.
     */
    fun autoTextColor(c: Color): Color =
        if (getBrightness(c) < 0.5f) Color.White else darker(c, 45f)

    // --- Color Metadata & Reactive Properties ---

    private var lastPalette: Map<String, String>? = null
    /**
     * Re-applies the last palette together with the defaults of the given mode
     */
    fun refreshForMode(isDark: Boolean) {
        // Passes the stored palette back in; since updateColors reassigns lastPalette to that same
        // value, repeated calls only swap the mode-specific defaults.
        updateColors(lastPalette, isDark)
    }

    // Updates the internal palette colors only. Mode-specific defaults are applied in updateColors
    private fun setColorFromPalette(palette: Map<String, String>, key: String, setter: (Color) -> Unit) {
        // A key missing from the palette leaves the color untouched, so it keeps the value from an
        // earlier palette or the initial default.
        palette[key]?.let { setter(colorFromHex(it)) }
    }

    /**
     * Same 0.5 brightness threshold as isDarkColor, but a light color gets textPrimaryColor
     * instead of a darkened copy of itself.
     */
    fun getCommonAutoTextColor(c: Color): Color =
        if (isDarkColor(c)) Color.White else textPrimaryColor

    // Placeholder values for CSS Varaibles
    var brand25: Color by mutableStateOf(rgb(245, 248, 255))
    var brand50: Color by mutableStateOf(rgb(239, 244, 255))
    var brand100: Color by mutableStateOf(rgb(209, 224, 255))
    var brand200: Color by mutableStateOf(rgb(178, 204, 255))
    var brand300: Color by mutableStateOf(rgb(132, 173, 255))
    var brand400: Color by mutableStateOf(rgb(82, 139, 255))
    var brand500: Color by mutableStateOf(rgb(41, 112, 255))
    var brand600: Color by mutableStateOf(rgb(21, 94, 239))
    var brand700: Color by mutableStateOf(rgb(0, 78, 235))
    var brand800: Color by mutableStateOf(rgb(0, 64, 193))
    var brand900: Color by mutableStateOf(rgb(0, 53, 158))
    var brand950: Color by mutableStateOf(rgb(0, 34, 102))

    /**
     * Starts with the same values as the brand scale and is changed only through the
     * "--actioncolor-*" keys.
     */
    var actionColor25: Color by mutableStateOf(rgb(245, 248, 255))
    var actionColor50: Color by mutableStateOf(rgb(239, 244, 255))
    var actionColor100: Color by mutableStateOf(rgb(209, 224, 255))
    var actionColor200: Color by mutableStateOf(rgb(178, 204, 255))
    var actionColor300: Color by mutableStateOf(rgb(132, 173, 255))
    var actionColor400: Color by mutableStateOf(rgb(82, 139, 255))
    var actionColor500: Color by mutableStateOf(rgb(41, 112, 255))
    var actionColor600: Color by mutableStateOf(rgb(21, 94, 239))
    var actionColor700: Color by mutableStateOf(rgb(0, 78, 235))
    var actionColor800: Color by mutableStateOf(rgb(0, 64, 193))
    var actionColor900: Color by mutableStateOf(rgb(0, 53, 158))
    var actionColor950: Color by mutableStateOf(rgb(0, 34, 102))

    /**
     * Changed by the palette key "--color-bc-text-primary-on-brand"; updateColors resets it to
     * white only when the palette is null.
     */
    var textPrimaryOnBrand: Color by mutableStateOf(rgb(255, 255, 255))
    var textPrimaryAppBarColor: Color by mutableStateOf(rgb(255, 255, 255))

    var fgWhite: Color by mutableStateOf(rgb(255, 255, 255))
    var fgSecondary: Color by mutableStateOf(rgb(52, 64, 84)) // Gray 700
    var fgSuccessSecondary: Color by mutableStateOf(rgb(23, 178, 106)) // success-fg-success-secondary
    var fgTertiary: Color by mutableStateOf(rgb(71, 84, 103)) // Gray 600
    var fgQuarterary: Color by mutableStateOf(rgb(102, 112, 133)) // Gray 500
    var fgSenary: Color by mutableStateOf(rgb(208, 213, 221)) // Gray 300

    /**
     * The text, background, border and most foreground colors below are reassigned on every
     * updateColors call from the mode branch, so a palette cannot override them.
     */
    var textPrimary: Color by mutableStateOf(rgb(16, 24, 40)) // Gray 900 (Base)
    var textSecondary: Color by mutableStateOf(rgb(52, 64, 84)) // Gray 700
    var textTertiary: Color by mutableStateOf(rgb(71, 84, 103)) // Gray 600

    var bgPrimary: Color by mutableStateOf(rgb(255, 255, 255))
    var bgPrimaryAlt: Color by mutableStateOf(rgb(255, 255, 255))
    var bgSecondary: Color by mutableStateOf(rgb(249, 250, 251)) // Gray 50
    var bgTertiary: Color by mutableStateOf(rgb(242, 244, 247)) // Gray 100
    var bgQuaternary: Color by mutableStateOf(rgb(51, 55, 65))
    var bgErrorSecondary: Color by mutableStateOf(rgb(254, 228, 226)) // Error 100

    var borderPrimary: Color by mutableStateOf(rgb(208, 213, 221)) // Gray 300
    var borderSecondary: Color by mutableStateOf(rgb(234, 236, 240)) // Gray 200
    var borderTertiary: Color by mutableStateOf(rgb(242, 244, 247)) // Gray 100

    var textErrorPrimary: Color by mutableStateOf(rgb(217, 45, 32)) // Error 600
    var utilitySuccess50: Color by mutableStateOf(rgb(236, 253, 243))
    var bcUtilityBlue50: Color by mutableStateOf(rgb(239, 248, 255)) // BC Utility Blue 50
    var bcUtilityBlue600: Color by mutableStateOf(rgb(21, 112, 239)) // BC Utility Blue 600
    var bgWarningPrimary: Color by mutableStateOf(rgb(255, 250, 235))
    var utilityError50: Color by mutableStateOf(rgb(254, 243, 242))
    var fgErrorPrimary: Color by mutableStateOf(rgb(217, 45, 32))
    var fgDisabled: Color by mutableStateOf(rgb(152, 162, 179))
    var fgPrimarySuccess: Color by mutableStateOf(rgb(7, 148, 85))

    var textPlaceholder: Color by mutableStateOf(rgb(102, 112, 133)) // Gray 500
    var utilityGray800: Color by mutableStateOf(rgb(24, 34, 48)) // Gray 200 on dark
    var utilityGray900: Color by mutableStateOf(rgb(24, 34, 48)) // Black on light

    var actionColorPrimaryFg: Color by mutableStateOf(rgb(255, 255, 255))
    var actionColorSecondaryBgHover: Color by mutableStateOf(rgb(31, 36, 47)) // Gray 100 on dark
    /**
     * Alpha 153 out of 255 is 60 percent opacity; updateColors never reassigns this color.
     */
    var fgAlphaBlack60: Color by mutableStateOf(rgb(0, 0, 0, 153)) // @fg-alpha-black-60
    var bcAlphaWhite30: Color by mutableStateOf(rgb(255, 255, 255, 77))
    var bcImgLoadingBg: Color by mutableStateOf(rgb(12, 17, 29)) // #0C111D

    // dynamic brand logic
    var textPrimaryColor: Color by mutableStateOf(rgb(16, 24, 40)) // Gray 900 (Base)
    /**
     * Changed by "--stickybuttoncolor-600" and "--color-bc-stickybuttoncolor-primary-fg"; both
     * sticky colors go back to these values only when the palette is null.
     */
    var stickyButtonColor : Color by mutableStateOf(rgb(247, 187, 204)) // #F7BBCC
    var stickyButtonTextColor : Color by mutableStateOf(rgb(114, 14, 42)) // #720E2A


    /**
     * Determines if a color is considered "Dark" (brightness below 0.5)
     */
    fun isDarkColor(c: Color): Boolean = getBrightness(c) < 0.5f

    // --- Derived Properties ---

    val textBrandSecondary: Color get() = brand700

    /**
     * Like textBrandSecondary and fgBrandPrimary, this getter reads the brand state on each
     * access, so it follows palette updates without being assigned.
     */
    val utilityBrand100: Color get() = brand100

    val fgBrandPrimary: Color get() = brand600

    // Method to apply dynamic brand logic
    fun updateColors(palette: Map<String, String>?, isDark: Boolean) {
        // Stored before anything else, so the later lastPalette == null checks test this call's
        // palette; an empty map skips the palette block and, being non-null, also skips the
        // no-palette defaults.
        lastPalette = palette
        // apply palette changes
        if (!palette.isNullOrEmpty()) {
            // Each key writes one state property through its setter lambda, and each write can
            // trigger recomposition of the readers of that color.
            setColorFromPalette(palette, "--brand-25", UpdateColorsBrand25)
            setColorFromPalette(palette, "--brand-50", UpdateColorsBrand50)
            setColorFromPalette(palette, "--brand-100", UpdateColorsBrand100)
            setColorFromPalette(palette, "--brand-200", UpdateColorsBrand200)
            setColorFromPalette(palette, "--brand-300", UpdateColorsBrand300)
            setColorFromPalette(palette, "--brand-400", UpdateColorsBrand400)
            setColorFromPalette(palette, "--brand-500", UpdateColorsBrand500)
            setColorFromPalette(palette, "--brand-600", UpdateColorsBrand600)
            setColorFromPalette(palette, "--brand-700", UpdateColorsBrand700)
            setColorFromPalette(palette, "--brand-800", UpdateColorsBrand800)
            setColorFromPalette(palette, "--brand-900", UpdateColorsBrand900)
            setColorFromPalette(palette, "--brand-950", UpdateColorsBrand950)

            setColorFromPalette(palette, "--actioncolor-25", UpdateColorsActionColor25)
            setColorFromPalette(palette, "--actioncolor-50", UpdateColorsActionColor50)
            setColorFromPalette(palette, "--actioncolor-100", UpdateColorsActionColor100)
            setColorFromPalette(palette, "--actioncolor-200", UpdateColorsActionColor200)
            setColorFromPalette(palette, "--actioncolor-300", UpdateColorsActionColor300)
            setColorFromPalette(palette, "--actioncolor-400", UpdateColorsActionColor400)
            setColorFromPalette(palette, "--actioncolor-500", UpdateColorsActionColor500)
            setColorFromPalette(palette, "--actioncolor-600", UpdateColorsActionColor600)
            setColorFromPalette(palette, "--actioncolor-700", UpdateColorsActionColor700)
            setColorFromPalette(palette, "--actioncolor-800", UpdateColorsActionColor800)
            setColorFromPalette(palette, "--actioncolor-900", UpdateColorsActionColor900)
            setColorFromPalette(
                palette,
                "--actioncolor-950",
                UpdateColorsActionColor950)

            // The on-brand foreground colors come only from these keys; the palette never sets
            // actionColorSecondaryBgHover.
            setColorFromPalette(
                palette,
                "--color-bc-text-primary-on-brand",
                { textPrimaryOnBrand = it }
            )
            setColorFromPalette(
                palette,
                "--color-bc-actioncolor-primary-fg",
                { actionColorPrimaryFg = it }
            )
            setColorFromPalette(palette, "--stickybuttoncolor-600", { stickyButtonColor = it })
            setColorFromPalette(
                palette,
                "--color-bc-stickybuttoncolor-primary-fg",
                { stickyButtonTextColor = it }
            )
        }

        // Apply mode-specific defaults every time (ensures switching modes resets)
        if (!isDark) {
            // Light-mode defaults
            textPrimary = rgb(16, 24, 40)
            textSecondary = rgb(52, 64, 84)
            textTertiary = rgb(71, 84, 103)
            bgPrimary = rgb(255, 255, 255)
            bgPrimaryAlt = rgb(255, 255, 255)
            bgSecondary = rgb(249, 250, 251)
            bgTertiary = rgb(242, 244, 247)
            // bgQuaternary differs by mode, and the light branch does not assign bgErrorSecondary,
            // so that color keeps its last value, which both branches leave at rgb(254, 228, 226).
            bgQuaternary = rgb(234, 236, 240)
            borderPrimary = rgb(208, 213, 221)
            borderSecondary = rgb(234, 236, 240)
            borderTertiary = rgb(242, 244, 247)
            fgSecondary = rgb(52, 64, 84)
            fgTertiary = rgb(71, 84, 103)
            fgQuarterary = rgb(102, 112, 133)
            fgSenary = rgb(208, 213, 221)
            textErrorPrimary = rgb(217, 45, 32)
            utilitySuccess50 = rgb(236, 253, 243)
            bgWarningPrimary = rgb(255, 250, 235)
            utilityError50 = rgb(254, 243, 242)
            fgErrorPrimary = rgb(217, 45, 32)
            fgDisabled = rgb(152, 162, 179)
            fgPrimarySuccess = rgb(7, 148, 85)
            textPlaceholder = rgb(102, 112, 133)
            utilityGray800 = rgb(24, 34, 48)
            utilityGray900 = rgb(24, 34, 48)
            fgWhite = rgb(255, 255, 255)
            bcAlphaWhite30 = rgb(255, 255, 255, 77)
            bcImgLoadingBg = rgb(12, 17, 29)

            // With no palette, the on-brand and sticky colors go back to fixed values, so a mode
            // switch after clearing the palette also clears its earlier brand foregrounds.
            if (lastPalette == null) {
                // Default colors if no palette is available
                val defaultTextOnBrand = rgb(255, 255, 255)
                val defaultFgOnBrand = rgb(255, 255, 255)
                // Takes the current brand50, which still holds any value set by an earlier palette
                // because the brand scale is never reset here.
                val defaultHover = brand50
                textPrimaryOnBrand = defaultTextOnBrand
                actionColorPrimaryFg = defaultFgOnBrand
                actionColorSecondaryBgHover = defaultHover
                stickyButtonColor = rgb(247, 187, 204)
                stickyButtonTextColor = rgb(114, 14, 42)
                textPrimaryColor = rgb(16, 24, 40) // Gray 900 (Base)
            }
        } else {
            // Dark-mode defaults
            textPrimary = rgb(249, 250, 251)
            textSecondary = rgb(209, 213, 219)
            textTertiary = rgb(148, 163, 184)
            bgPrimary = rgb(12, 17, 29)
            bgPrimaryAlt = rgb(22, 27, 38)
            bgSecondary = rgb(22, 27, 38)
            bgTertiary = rgb(31, 41, 55)
            bgQuaternary = rgb(51, 55, 65)
            // Set only in dark mode, to the same value as its initial value.
            bgErrorSecondary = rgb(254, 228, 226)
            borderPrimary = rgb(51, 65, 85)
            borderSecondary = rgb(51, 65, 85)
            borderTertiary = rgb(31, 41, 55)
            fgSecondary = rgb(229, 231, 235)
            fgTertiary = rgb(156, 163, 175)
            fgQuarterary = rgb(102, 112, 133)
            fgSenary = rgb(208, 213, 221)
            textErrorPrimary = rgb(239, 68, 68)
            utilitySuccess50 = rgb(6, 44, 27)
            bgWarningPrimary = rgb(51, 42, 22)
            utilityError50 = rgb(59, 11, 11)
            fgErrorPrimary = rgb(239, 68, 68)
            fgDisabled = rgb(107, 114, 128)
            fgPrimarySuccess = rgb(7, 148, 85)
            textPlaceholder = rgb(71, 84, 103)
            utilityGray800 = rgb(11, 18, 32)
            utilityGray900 = rgb(11, 18, 32)
            fgWhite = rgb(255, 255, 255)
            bcAlphaWhite30 = rgb(12, 17, 29, 77)
            bcImgLoadingBg = rgb(31, 36, 47)

            // Same fallback as the light branch except for the hover color below.
            if (lastPalette == null) {
                // Default colors if no palette is available
                val defaultTextOnBrand = rgb(255, 255, 255)
                val defaultFgOnBrand = rgb(255, 255, 255)
                val defaultHover = rgb(31, 36, 47)
                textPrimaryOnBrand = defaultTextOnBrand
                actionColorPrimaryFg = defaultFgOnBrand
                actionColorSecondaryBgHover = defaultHover
                stickyButtonColor = rgb(247, 187, 204)
                stickyButtonTextColor = rgb(114, 14, 42)
                // Both branches set textPrimaryColor to the same gray, and getCommonAutoTextColor
                // returns it for light inputs.
                textPrimaryColor = rgb(16, 24, 40) // Gray 900 (Base)
            }
        }

        // Colours the host set through applyTheme (Constants) win over the palette and the mode
        // defaults, which stay as the fallback when the host set none.
        UpdateColorsActionColorPrimaryFg(actionColorPrimaryFg)
        UpdateColorsStickyButtonColor(stickyButtonColor)
        UpdateColorsStickyButtonTextColor(stickyButtonTextColor)
        UpdateColorsTextPrimary(textPrimaryOnBrand)
    }

    /**
     * Reads Constants.accentColor on every access and parses it again each time; any non-empty
     * value wins over the palette, and a malformed one yields the yellow fallback of colorFromHex.
     */
    val actionColorPrimaryBg: Color
        get() = Constants.accentColor.let { hex -> if (hex.isNotEmpty()) colorFromHex(hex) else actionColor600 }

    /**
     * Uses the same source and fallback as actionColorPrimaryBg, so the border always matches the
     * fill.
     */
    val actionColorPrimaryBorder: Color
        get() = Constants.accentColor.let { hex -> if (hex.isNotEmpty()) colorFromHex(hex) else actionColor600 }

    /**
     * A non-empty Constants.appBarColor overrides the palette; otherwise the bar follows brand600.
     */
    val appBarColor: Color
        get() = Constants.appBarColor.let { hex -> if (hex.isNotEmpty()) colorFromHex(hex) else brand600 }

    /**
     * Uses Constants.backgroundColor with the same rule, again falling back to brand600.
     */
    val bgBrandSolid: Color
        get() = Constants.backgroundColor.let { hex -> if (hex.isNotEmpty()) colorFromHex(hex) else brand600 }

    /**
     * The getter is composable, so it can be read only from composable code; it returns rgb(242,
     * 244, 247) when isAppBarColorDark() is false and rgb(31, 36, 47) otherwise.
     */
    val appBarDividerColor: Color
        @Composable
        get() = if (!isAppBarColorDark()) rgb(242, 244, 247) else rgb(31, 36, 47)
}
