/*
 * Holds the single app-wide theme preference as a StateFlow that starts at SYSTEM. setTheme
 * replaces it and getTheme returns its lowercase name, e.g. "dark".
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import com.evdevex.bolddeskandroidchatSDK.enums.ThemePreference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ThemeManager {
    private val _currentTheme = MutableStateFlow(ThemePreference.SYSTEM)
    val currentTheme: StateFlow<ThemePreference> = _currentTheme.asStateFlow()
    fun setTheme(theme: ThemePreference) {
        _currentTheme.value = theme
    }
    fun getTheme(): String = currentTheme.value.toGetTheme()
}
