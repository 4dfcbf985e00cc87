/*
 * Keeps widget settings as string key-value pairs, each set in its own private SharedPreferences
 * file named from an app token and an optional email. Every method works out that file name first.
 * When an argument is null, it falls back to the token and email held on BoldDeskChatSDK. Writes
 * and reads therefore reach the same file only when both resolve to the same values.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import android.content.Context
import androidx.core.content.edit
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK

object WidgetStorageManager {
    private const val PREF_PREFIX = "bd_wid_settings_"

    private fun prefsFileName(appToken: String? = null, email: String? = null): String {
        // The token is trimmed, and null becomes empty, so the file name is never null.
        val token = (appToken ?: BoldDeskChatSDK.appToken)?.trim().orEmpty()
        val userEmail = (email ?: BoldDeskChatSDK.email)?.trim()
        // A null or blank email gives a file keyed by token alone, so token "t" with email "a@b"
        // gives "bd_wid_settings_t_a@b" but without an email gives "bd_wid_settings_t".
        return if (userEmail.isNullOrBlank()) {
            "$PREF_PREFIX$token"
        } else {
            "$PREF_PREFIX${token}_$userEmail"
        }
    }

    fun updateSetting(
        context: Context,
        key: String,
        value: String,
        appToken: String? = null,
        email: String? = null
    ) {
        val prefs = context.getSharedPreferences(prefsFileName(appToken, email), Context.MODE_PRIVATE)
        // The androidx edit block applies the change in the background by default, without waiting
        // for disk.
        prefs.edit { putString(key, value) }
    }

    fun getAllSettings(
        context: Context,
        appToken: String? = null,
        email: String? = null
    ): Map<String, String>? {
        val prefs = context.getSharedPreferences(prefsFileName(appToken, email), Context.MODE_PRIVATE)
        // Values that are not strings are dropped, and an empty result comes back as null rather
        // than an empty map.
        return prefs.all
            .mapNotNull { (key, value) -> (value as? String)?.let { key to it } }
            .toMap()
            .ifEmpty { null }
    }

    fun getSetting(
        context: Context,
        key: String,
        appToken: String? = null,
        email: String? = null
    ): String? {
        return context.getSharedPreferences(prefsFileName(appToken, email), Context.MODE_PRIVATE)
            .getString(key, null)
    }

    fun removeSetting(
        context: Context,
        key: String,
        appToken: String? = null,
        email: String? = null
    ) {
        val prefs = context.getSharedPreferences(prefsFileName(appToken, email), Context.MODE_PRIVATE)
        prefs.edit { remove(key) }
    }

    fun clearAllSettings(
        context: Context,
        appToken: String? = null,
        email: String? = null
    ) {
        val prefs = context.getSharedPreferences(prefsFileName(appToken, email), Context.MODE_PRIVATE)
        prefs.edit { clear() }
    }

    fun isUserExistAlready(
        context: Context,
        appToken: String? = null,
        email: String? = null
    ): Boolean {
        val settings = getAllSettings(context, appToken, email) ?: return false
        val requiredKeys = listOf("rId", "userJid", "rType")
        // Returns true only when all three keys hold non-blank values; a missing or empty settings
        // file has already returned false.
        return requiredKeys.all { !settings[it].isNullOrBlank() }
    }
}
