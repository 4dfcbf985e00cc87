/*
 * Changes a size so it either follows or cancels the device font scale, depending on the SDK flag.
 * FontSize uses it for every size it returns.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.fonts

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK

// Cancels out the system font scale unless system font scaling is enabled in the SDK.
@Composable
fun scaledFontSize(size: TextUnit): TextUnit {
    return if (BoldDeskChatSDK.isSystemFontScalingEnabled()) {
        // Returned unchanged, so the platform applies the user's font scale as usual.
        size
    } else {
        (size.value / LocalDensity.current.fontScale).sp
    }
}
