/*
 * Checks that applyThemeFromServer sets the mode on ThemeManager and the palette on ColorTheme. It
 * also checks that a theme the host app prefers is what the first screen draws. Theme state lives
 * in shared objects such as Constants.accentColor, BoldDeskChatSDK.theme and ColorTheme, so
 * reset() restores the accent and theme after each test and one test's colours do not leak into
 * the next.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import chatbackend.ChatBackend
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.MainActivity
import com.evdevex.bolddeskandroidchatSDK.awaitUntil
import com.evdevex.bolddeskandroidchatSDK.resumeComposeDispatcher
import com.evdevex.bolddeskandroidchatSDK.common.Constants
import com.evdevex.bolddeskandroidchatSDK.enums.ThemePreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After fun reset() {
        Constants.accentColor = ""
        BoldDeskChatSDK.theme = null
    }

    @Test
    fun serverThemeAndPaletteApplyAndHostAccentSetsItsTextColour() {
        // A very light accent is set before the theme is applied, so the text colour drawn on it
        // is chosen from this accent.
        Constants.accentColor = "#F5F5F5"
        // Server mode dark, plus two palette entries keyed by CSS variable names that override the
        // defaults.
        val pref = applyThemeFromServer(
            context, "dark",
            mapOf("--brand-600" to "#112233", "--color-bc-actioncolor-primary-fg" to "#FFFFFF")
        )

        assertEquals(ThemePreference.DARK, pref)
        assertEquals("dark", ThemeManager.getTheme())
        assertEquals(Color(0xFF112233), ColorTheme.brand600)
        // bgPrimary is not in the palette, so it comes from the dark defaults.
        assertEquals(Color(0xFF0C111D), ColorTheme.bgPrimary)
        // a light host accent needs dark text, whatever the palette says
        assertEquals(ColorTheme.textPrimaryColor, ColorTheme.actionColorPrimaryFg)
    }

    @Test
    fun preferredDarkModeShowsOnTheFirstOpening() {
        val backend = ChatBackend(port = 0)
        BoldDeskChatSDK.configure(context, backend.appToken, backend.start())
        applyThemeFromServer(context, "light") // the mode of an earlier opening
        // The host preference is set after the stored light mode, yet it must win on the first
        // opening.
        BoldDeskChatSDK.setPreferredTheme(BoldDeskChatSDK.SDKTheme.DARK)
        try {
            resumeComposeDispatcher()
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
            // The conversation list is the first screen, so it is drawn with the theme in force at
            // opening.
            awaitUntil { BoldDeskChatSDK.currentScreenState == BoldDeskChatSDK.SDKScreenState.CONVERSATION_LIST }
            // The same dark bgPrimary the first test gets from the dark defaults.
            assertEquals(Color(0xFF0C111D), ColorTheme.bgPrimary)
            screen.pause().stop().destroy()
            awaitUntil { true }
        } finally {
            // The backend is stopped even when an assertion above fails.
            backend.stop()
        }
    }
}
