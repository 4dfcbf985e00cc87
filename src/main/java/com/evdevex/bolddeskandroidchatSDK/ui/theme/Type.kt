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
        lineHeight = LineHeight.heightXXL_XSAIIZE
    ),
    displayMedium = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = FontSize.xlarge,
        lineHeight = LineHeight.heightLG_XSAIIZE
    ),
    displaySmall = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = FontSize.large,
        lineHeight = LineHeight.heightML_XSAIIZE
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = FontSize.large,
        lineHeight = LineHeight.heightML_XSAIIZE
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = FontSize.medium,
        lineHeight = LineHeight.heightMD_XSAIIZE
    ),
    bodySmall = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = FontSize.small,
        lineHeight = LineHeight.heightSM_XSAIIZE
    ),
    // Default Material3 overrides
    labelLarge = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = FontSize.medium,
        lineHeight = LineHeight.heightMD_XSAIIZE
    ),
    labelMedium = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = FontSize.small,
        lineHeight = LineHeight.heightSM_XSAIIZE
    ),
    labelSmall = TextStyle(
        fontFamily = FontFamilyConfig.configuredFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = FontSize.small,
        lineHeight = LineHeight.heightXS_XSAIIZE
    )
)
