package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.evdevex.bolddeskandroidchatSDK.common.Constants
import com.evdevex.bolddeskandroidchatSDK.enums.ThemePreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @After fun reset() { Constants.accentColor = "" }

    @Test
    fun serverThemeAndPaletteApplyAndHostAccentSetsItsTextColour() {
        Constants.accentColor = "#F5F5F5"
        val pref = applyThemeFromServer(
            ApplicationProvider.getApplicationContext(), "dark",
            mapOf("--brand-600" to "#112233", "--color-bc-actioncolor-primary-fg" to "#FFFFFF")
        )

        assertEquals(ThemePreference.DARK, pref)
        assertEquals("dark", ThemeManager.getTheme())
        assertEquals(Color(0xFF112233), ColorTheme.brand600)
        assertEquals(Color(0xFF0C111D), ColorTheme.bgPrimary)
        // a light host accent needs dark text, whatever the palette says
        assertEquals(ColorTheme.textPrimaryColor, ColorTheme.actionColorPrimaryFg)
    }
}
