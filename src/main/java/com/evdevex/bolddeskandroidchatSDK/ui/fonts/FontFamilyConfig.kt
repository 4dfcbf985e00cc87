/*
 * Keeps one app-wide font setting for the SDK and falls back to the bundled Inter fonts when none
 * is set. setAppFonts stores the caller's resource IDs and builds a four-weight FontFamily from
 * them. configuredFontFamily and the configured*Font getters read those two private fields on
 * every access and return the Inter family or Inter resource IDs while the fields are null.
 * setAppFonts therefore has to run before UI reads the getters, or the default fonts are used. A
 * later call changes what the next read returns.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.fonts

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.models.AppFontResourceIds

/**
 * Configures and manages the custom app font family with fallback support.
 *
 *
 * Developers may set a custom font by calling [setAppFonts]
 * and passing their own [AppFontResourceIds]. If no app font family is set, the
 * SDK automatically uses the internal default family instead.
 *
 *
 * After configuring fonts, retrieve the effective font family using
 * [configuredFontFamily]. When no app-specific font family is defined,
 * the property returns the internal default font family instead.
 *
 *
 * The class also provides access to specific font resource IDs through
 * getter methods.
 *
 */
internal object FontFamilyConfig {
    // Default font family fallback used by the library.
    val libraryDefaultFontFamily: FontFamily = interFontFamily

    // App font family, set once app-specific fonts are given
    private var appFontFamily: FontFamily? = null
    /**
     * Holds the raw IDs so the per-weight getters can return resource integers rather than a
     * FontFamily. It is null until setAppFonts runs.
     */
    private var appFontResourceIds: AppFontResourceIds? = null

    /**
     * Sets the application-specific font family using the externally provided
     * font resource IDs.
     *
     *
     * If this method is called, the custom app font will be used by the SDK. If
     * not called, the library will fall back to the default internal font.
     *
     * @param fontResourceIds The font resources to apply as the app font
     * family.
     */
    fun setAppFonts(fontResourceIds: AppFontResourceIds) {
        // Only this method writes either private field, and it sets both in the same call, so the
        // IDs and the family always come from the same AppFontResourceIds. Calling it again
        // replaces both.
        appFontResourceIds = fontResourceIds
        // Each ID is tied to one weight, so text that requests FontWeight.SemiBold, for example,
        // uses fontResourceIds.semiBold.
        appFontFamily = FontFamily(
            Font(fontResourceIds.normal, FontWeight.Normal),
            Font(fontResourceIds.medium, FontWeight.Medium),
            Font(fontResourceIds.semiBold, FontWeight.SemiBold),
            Font(fontResourceIds.bold, FontWeight.Bold)
        )
    }

    /**
     * Returns the currently configured font family.
     *
     *
     * If an app font family was set using [setAppFonts], that custom
     * family is returned. Otherwise, the library's default font family is used.
     *
     * @return The active `FontFamily` instance used by the SDK.
     */
    val configuredFontFamily: FontFamily
        get() = appFontFamily ?: libraryDefaultFontFamily

    /**
     * Returns the resource ID for the configured regular font.
     */
    val configuredRegularFont: Int
        get() = appFontResourceIds?.normal ?: R.font.inter_regular

    /**
     * Returns the resource ID for the configured medium font.
     */
    val configuredMediumFont: Int
        get() = appFontResourceIds?.medium ?: R.font.inter_medium

    /**
     * Returns the resource ID for the configured semi-bold font.
     */
    val configuredSemiBoldFont: Int
        get() = appFontResourceIds?.semiBold ?: R.font.inter_semibold
}
