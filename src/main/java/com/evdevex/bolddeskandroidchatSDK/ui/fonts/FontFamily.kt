/*
 * Builds two Compose font families from bundled resources: Inter at four weights, which
 * FontFamilyConfig uses as its fallback, and a single-weight icon font.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.fonts

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.evdevex.bolddeskandroidchatSDK.R

val interFontFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold)
)

/**
 * Only a Normal-weight entry exists.
 */
val customIconFontFamily = FontFamily(
    Font(R.font.chat_custom_icons, FontWeight.Normal)
)
