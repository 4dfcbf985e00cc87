package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.evdevex.bolddeskandroidchatSDK.ui.fonts.FontFamilyConfig
import com.evdevex.bolddeskandroidchatSDK.ui.fonts.FontSize
import com.evdevex.bolddeskandroidchatSDK.ui.fonts.LineHeight

/**
 * * Key classes: Typography, FontSize, LineHeight, FontWeight, FontFamily.
 */
@Composable
fun appTypography() = Typography(
    displayLarge = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = FontSize.xxlarge,
        lineHeight = LineHeight.heightXXLScaled
    ),
    displayMedium = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = FontSize.xlarge,
        lineHeight = LineHeight.heightLGScaled
    ),
    displaySmall = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = FontSize.large,
        lineHeight = LineHeight.heightMLScaled
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = FontSize.large,
        lineHeight = LineHeight.heightMLScaled
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = FontSize.medium,
        lineHeight = LineHeight.heightMDScaled
    ),
    bodySmall = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = FontSize.small,
        lineHeight = LineHeight.heightSMScaled
    ),
    // Default Material3 overrides
    labelLarge = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = FontSize.medium,
        lineHeight = LineHeight.heightMDScaled
    ),
    labelMedium = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = FontSize.small,
        lineHeight = LineHeight.heightSMScaled
    ),
    labelSmall = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = FontSize.small,
        lineHeight = LineHeight.heightXSScaled
    )
)
