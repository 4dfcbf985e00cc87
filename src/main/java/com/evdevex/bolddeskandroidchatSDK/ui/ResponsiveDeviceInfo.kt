/*
 * Reads the current configuration to classify the screen as tablet or phone and to report
 * orientation and width.
 */
package com.evdevex.bolddeskandroidchatSDK.ui

import android.content.res.Configuration

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

object ResponsiveDeviceInfo {

  /**
   * The threshold is in dp, not pixels: a width of 600 counts as tablet and 599 as mobile.
   */
  private const val TABLET_MIN_WIDTH_DP = 600

  @Composable
  fun isTablet(): Boolean {
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    return screenWidthDp >= TABLET_MIN_WIDTH_DP
  }

  @Composable
  fun isMobile(): Boolean = !isTablet()

  @Composable
  fun isLandscape(): Boolean {
    // Portrait and undefined orientations both return false.
    return LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
  }

  @Composable
  fun screenWidth(): Int = LocalConfiguration.current.screenWidthDp
}
