/*
 * Acts as the single entry point through which a host app configures and drives the chat SDK,
 * keeping configuration, prefill data, theme and screen state in one process-wide object.
 * configure stores credentials in memory and in SharedPreferences, points the API endpoints at the
 * brand URL, builds the app and device info JSON and reapplies saved colors. ensureConfigured
 * restores that state from preferences when a new process starts before configure runs again.
 * showChat launches MainActivity, and screens report what is showing through setScreenState. Push
 * support registers or deletes the device token on a background IO scope, and builds a
 * notification for an incoming message only while no SDK screen is visible, choosing the tap
 * target by app process state.
 */
package com.evdevex.bolddeskandroidchatSDK

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import androidx.core.graphics.drawable.IconCompat

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evdevex.bolddeskandroidchatSDK.common.Constants
import com.evdevex.bolddeskandroidchatSDK.common.ErrorLog
import com.evdevex.bolddeskandroidchatSDK.common.handleApiException
import com.evdevex.bolddeskandroidchatSDK.models.AppFontResourceIds
import com.evdevex.bolddeskandroidchatSDK.services.ApiEndpoints
import com.evdevex.bolddeskandroidchatSDK.services.ApiService
import com.evdevex.bolddeskandroidchatSDK.services.HttpClientService
import com.evdevex.bolddeskandroidchatSDK.services.WidgetStorageManager
import com.evdevex.bolddeskandroidchatSDK.ui.fonts.FontFamilyConfig
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import com.evdevex.bolddeskmobileSDK.BoldDeskSupportSDK

import java.security.SecureRandom

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import okhttp3.logging.HttpLoggingInterceptor

/**
 * Every field lives for the process lifetime, so a value set by one call is seen by every later
 * call and every screen until it is overwritten or cleared.
 */
object BoldDeskChatSDK {

    /**
     * Enum defining SDK UI theme preference.
     * LIGHT  → Force light theme
     * DARK   → Force dark theme
     * SYSTEM → Follow device setting
     */
    enum class SDKTheme {
        LIGHT,
        DARK,
        SYSTEM
    }

    /**
     * Created on first use and shared for request codes and notification IDs, so a new
     * notification usually gets its own PendingIntent slot instead of overwriting the extras of an
     * earlier one.
     */
    private val secureRandom: SecureRandom by lazy {
        SecureRandom()
    }

    /**
     * App token used to authenticate API calls.
     */
    internal var appToken: String? = null

    /**
     * Base domain URL to configure all API endpoints.
     */
    private var domainURL: String? = null

    /**
     * Prefilled user name.
     */
    internal var name: String? = null

    /**
     * Prefilled user email.
     */
    internal var email: String? = null

    /**
     * Prefilled phone number.
     */
    internal var phoneNo: String? = null

    /**
     * Optional user token for identification or personalization.
     */
    private var usertoken: String? = null

    /**
     * Custom key-value fields for additional data input.
     */
    internal var fields: Map<String, Any>? = null

    /**
     * Optional validation callback — returns Pair(isValid, errorMessage).
     */
    private var onValidate: ((Map<String, String>) -> Pair<Boolean, String>)? = null

    // Getters
    fun getAppToken(): String? =
        appToken
    fun getName(): String? =
        name
    /**
     * Filled not only by setPrefillFields but also from the last persisted email in
     * ensureConfigured and showChat.
     */
    fun getEmail(): String? =
        email
    fun getPhoneNo(): String? =
        phoneNo
    fun getUserToken(): String? =
        usertoken
    fun getFields(): Map<String, Any>? =
        fields
    fun getOnValidateForm(): ((Map<String, String>) -> Pair<Boolean, String>)? =
        onValidate

    // SDK state flags
    private var _currentScreenState: SDKScreenState = SDKScreenState.CLOSED

    /**
     * The current screen state of the SDK.
     */
    val currentScreenState: SDKScreenState
        get() = _currentScreenState

    /**
     * @deprecated Use currentScreenState.isSDKVisible instead.
     */
    @Deprecated("Use currentScreenState.isSDKVisible instead", ReplaceWith("currentScreenState.isSDKVisible"))
    val isOpen: Boolean
        get() = _currentScreenState.isSDKVisible

    /**
     * @deprecated Use currentScreenState.isChatScreenActive instead.
     */
    @Deprecated("Use currentScreenState.isChatScreenActive instead", ReplaceWith("currentScreenState.isChatScreenActive"))
    val isChatScreenActive: Boolean
        get() = _currentScreenState.isChatScreenActive

    /**
     * Only enablePushNotification sets this to true, and configure reads it to decide whether
     * FCMTOKEN is persisted, so enabling before configure is what writes the token to preferences.
     */
    internal var isPushNotificationEnabled: Boolean = false
        private set
    /**
     * Filled by getAppDetails; enablePushNotification reads its deviceName entry, which is empty
     * until getAppDetails has run.
     */
    internal var appInfoLocal: Map<String, String> = emptyMap()
    /**
     * JSON form of appInfoLocal made with Gson; stays empty if configure never ran or
     * getAppDetails threw.
     */
    internal var applicationInfo: String = ""
    /**
     * Copy of appToken taken in getAppDetails, with null turned into an empty string;
     * enablePushNotification prefers it over appToken for appId.
     */
    internal var APPTOKEN: String? = null
    /**
     * Last token passed to enablePushNotification, kept so a later configure can persist it.
     */
    internal var FCMTOKEN: String? = null
    /**
     * Set only in configure after normalization, while preferences keep the raw value, so
     * ensureConfigured passes that raw value back through the same normalization.
     */
    internal var culture: String? = "en-US"

    // Scope for background push notification API calls
    private val sdkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Application context saved by configure; clearSession and the push registration coroutine do
     * nothing while it is null.
     */
    private var context: Context? = null
    /**
     * Null until configure or applyTheme creates it, so the prefs?.edit in setPrefillFields and
     * the reads in showChat and disablePushNotification are silently skipped before that.
     */
    private var prefs: SharedPreferences? = null

    /**
     * File name shared by configure, ensureConfigured and applyTheme, so all of them read and
     * write the same preferences.
     */
    private const val PREFS = "bd_chat_sdk_prefs"
    private const val KEY_APP_TOKEN = "app_token"
    private const val KEY_BRAND_URL = "brand_url"
    private const val KEY_FCM_TOKEN = "fcm_token"
    private const val KEY_CULTURE = "culture"
    /**
     * Written by setPrefillFields and read back by ensureConfigured and showChat to restore the
     * email used for widget storage lookups.
     */
    private const val LAST_USER_EMAIL = "latest_user_email"

    /**
     * Set together by setPlatform; getAppDetails uses them for sdkVersion only when both are
     * non-null, otherwise it falls back to the bundled version string and "Android".
     */
    private var platform: String? = null
    private var version: String? = null

    /**
     * Singleton ChatViewModel reused across Activity instances.
     */
    @Volatile
    private var chatViewModelInstance: ChatViewModel? = null
        // A view model that is dropped here closes its socket, timers and callbacks.
        set(value) {
            field?.takeIf { it !== value }?.release()
            field = value
        }

    /**
     * Get or create the singleton ChatViewModel instance.
     * Reuses the same instance across Activity instances to preserve ViewModel state.
     */
    fun getOrCreateChatViewModel(context: Context): ChatViewModel {
        // Built with the application context so the cached instance holds no Activity; configure,
        // setPrefillFields, clearSession and clearInMemoryPrefillFields null the field so the next
        // call builds a fresh one.
        val appContext = context.applicationContext
        return chatViewModelInstance ?: ChatViewModel(appContext).also {
            chatViewModelInstance = it
        }
    }

    /**
     * Callback invoked when a new ticket is successfully created.
     */
    var onTicketCreatedEventCallback: ((Any) -> Unit)? = null

    /**
     *  You can apply light theme, dark theme, or follow system theme.
     */
    internal var theme: SDKTheme? = null

    /**
     * Initialize SDK once at app launch. Persists credentials and configures the API endpoints.
     */
    fun configure(context: Context, appKey: String, brandUrl: String, culture: String?="en-US") {
        // An exception stops the remaining steps silently, so a failure partway leaves the earlier
        // fields set while endpoints, app details and culture may stay unchanged.
        try {
            this.appToken = appKey
            this.domainURL = brandUrl
            this.context = context.applicationContext
            // Preferences are obtained again on every call from the application context, so this
            // object never keeps an Activity.
            this.prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A null or blank culture becomes en-US before it is persisted, so ensureConfigured
            // always restores a non-empty value.
            val cultureVal = if (culture.isNullOrBlank()) "en-US" else culture
            prefs?.edit {
                putString(KEY_APP_TOKEN, appKey)
                putString(KEY_BRAND_URL, brandUrl)
                putString(KEY_CULTURE, cultureVal)
                // FCMTOKEN is written only when enablePushNotification already ran in this
                // process; otherwise the previously stored token stays untouched because edit does
                // not remove it.
                if (isPushNotificationEnabled) {
                    putString(KEY_FCM_TOKEN, FCMTOKEN)
                }
            }
            // Update all API endpoints with the configured base domain URL
            ApiEndpoints.configureEndpoints(brandUrl)
            // Receives the caller's context, but getAppDetails only reads package and resource
            // data from it and stores none of it.
            getAppDetails(context,brandUrl)
            // Reloads saved colors into Constants; a color missing in preferences becomes an empty
            // string, replacing whatever Constants held.
            updateCustomColorTheme()
            // Clear singleton ViewModel to force recreation with new config
            chatViewModelInstance = null

            // Normalize culture values; "ar" keeps the current culture
            when (cultureVal) {
                "ar" -> {}
                "en" -> this.culture = "en-US"
                else -> this.culture = cultureVal
            }
            ApiEndpoints.culture = this.culture ?: "en-US"
        } catch (e: Exception) {
            // Configuration errors are ignored
        }
    }

    /**
     * Ensure SDK is configured. If missing, try to restore from SharedPreferences.
     */
    fun ensureConfigured(context: Context): Boolean {
        // A non-blank in-memory token means configure already ran in this process, so nothing is
        // reloaded and setFromChatSDK is not called.
        if (!appToken.isNullOrBlank()) return true
        // Called before the restore attempt, so the flag is raised even when no credentials are
        // found and false is returned.
        BoldDeskSupportSDK.setFromChatSDK(true)
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val storedToken = sp.getString(KEY_APP_TOKEN, null)
        val storedBrand = sp.getString(KEY_BRAND_URL, null)
        val storedCulture = sp.getString(KEY_CULTURE, "en-US")
        val lastUserEmail = sp.getString(LAST_USER_EMAIL, null)
        // The stored email is applied even when restoring credentials fails, so later storage
        // lookups use the last user's email.
        if (!lastUserEmail.isNullOrBlank()) {
            this.email = lastUserEmail
        }
        // Both token and brand URL must be present; with only one stored, false is returned.
        // Restoring goes through configure, which writes the same values back and drops the cached
        // ViewModel.
        if (!storedToken.isNullOrBlank() && !storedBrand.isNullOrBlank()) {
            configure(context.applicationContext, storedToken, storedBrand, storedCulture)
            return true
        }
        return false
    }

    /**
     * Configure the user token.
     */
    fun setUserToken(userToken: String?) {
        // Kept in memory only and, unlike setPrefillFields, does not drop the cached ViewModel;
        // clearInMemoryPrefillFields resets it to null.
        this.usertoken = userToken
    }

    /**
     * Set prefilled user details for the chat session.
     */
    fun setPrefillFields(
        name: String = "",
        email: String = "",
        phoneNumber: String = "",
        chatFields: Map<String, Any>? = null
    ) {
        // Defaults are empty strings, not null, so a call with no arguments overwrites earlier
        // values with empty text rather than keeping them.
        this.name = name
        this.email = email
        this.phoneNo = phoneNumber
        this.fields = chatFields
        // Clear singleton ViewModel to ensure fresh state on next open
        chatViewModelInstance = null
        // The email is persisted even when empty; ensureConfigured and showChat then ignore it
        // because they only adopt non-blank stored emails. If neither configure nor applyTheme has
        // run, prefs is null and nothing is saved.
        prefs?.edit {
            putString(LAST_USER_EMAIL, email)
        }
    }

    /**
     * Configure preferred theme for SDK UI.
     *
     * Example:
     * BoldDeskChatSDK.setPreferredTheme(SDKTheme.DARK)
     */
    fun setPreferredTheme(theme: SDKTheme) {
        // Kept in memory only; a new process starts with null until this is called again.
        this.theme = theme
    }

    /**
     * Retrieve preferred UI theme directly from configuration.
     */
    fun getTheme(): SDKTheme? {
        // Null means no preference was set, leaving the fallback to the caller.
        return theme
    }

    /**
     * Opens the SDK chat screen.
     */
    fun showChat(context: Context) {
        BoldDeskSupportSDK.setFromChatSDK(true)
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets a non-Activity context, such as the application context, start the
            // screen.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)

        // The last persisted email replaces the in-memory one when non-blank; prefs is null until
        // configure or applyTheme ran, and then this step is skipped.
        val latestEmail = prefs?.getString(LAST_USER_EMAIL, null)
        if (!latestEmail.isNullOrBlank()) {
            email = latestEmail
        }
    }

    /**
     * Closes the SDK chat screen.
     */
    fun closeChat(context: Context) {
        // The flag is cleared even when the context is not an Activity and the method returns
        // without closing anything.
        BoldDeskSupportSDK.setFromChatSDK(false)
        val activity = context as? Activity ?: return
        // The state update and finish run on the UI thread, so this can be called from any thread;
        // an Activity that is already finishing is left alone and the state is not changed.
        activity.runOnUiThread {
            if (!activity.isFinishing) {
                setScreenState(SDKScreenState.CLOSED)
                activity.finish()
            }
        }
    }

    /**
     * @deprecated Use setScreenState() instead.
     * Sets whether the chat UI is currently open or closed.
     */
    @Deprecated("Use setScreenState instead", ReplaceWith("setScreenState(if (open) SDKScreenState.OTHER else SDKScreenState.CLOSED)"))
    internal fun setChatOpen(open: Boolean) {
        // Maps true to OTHER rather than a concrete screen, so isChatScreenActive stays false
        // after this call.
        _currentScreenState = if (open) SDKScreenState.OTHER else SDKScreenState.CLOSED
    }

    /**
     * @deprecated Use setScreenState() instead.
     * Sets whether the user is currently on the chat activity screen or not.
     */
    @Deprecated("Use setScreenState instead", ReplaceWith("setScreenState(if (active) SDKScreenState.CHAT_SCREEN else SDKScreenState.CONVERSATION_LIST)"))
    internal fun setChatScreenActive(active: Boolean) {
        // false maps to CONVERSATION_LIST, which still counts as visible, so this never reports
        // the SDK as closed.
        _currentScreenState = if (active) SDKScreenState.CHAT_SCREEN else SDKScreenState.CONVERSATION_LIST
    }

    /**
     * Sets the current screen state of the SDK.
     */
    fun setScreenState(state: SDKScreenState) {
        // handlePushNotifications reads this value to suppress notifications, so any state other
        // than CLOSED keeps incoming pushes from showing.
        _currentScreenState = state
        android.util.Log.d("BoldDeskChatSDK", "Screen state changed to: $state")
    }

    /**
     * Apply theme colors to the SDK UI at runtime.
     */
    fun applyTheme(
        context: Context,
        appBarColor: String? = null,
        accentColor: String? = null,
        backgroundColor: String? = null,
        stickyButtonColor: String? = null
    ) {
        // Created here too so colors can be saved before configure; this does not set context or
        // any other configuration.
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }

        // Each color updates Constants at once and is persisted under its own literal key, which
        // updateCustomColorTheme reads back; a null argument leaves both the current and the
        // stored value unchanged.
        prefs?.edit {
            appBarColor?.let {
                Constants.appBarColor = it
                putString("appBarColor", it)
            }

            accentColor?.let {
                Constants.accentColor = it
                putString("accentColor", it)
            }

            backgroundColor?.let {
                Constants.backgroundColor = it
                putString("backgroundColor", it)
            }

            stickyButtonColor?.let {
                Constants.stickyButtonColor = it
                putString("stickyButtonColor", it)
            }
        }
    }

    /**
     * Apply previously saved custom theme colors after SDK reconfiguration.
     */
    private fun updateCustomColorTheme() {
        // Example: if only accentColor was saved, Constants.accentColor gets it and the other
        // three become empty strings.
        Constants.appBarColor = prefs?.getString("appBarColor", "") ?: ""
        Constants.accentColor = prefs?.getString("accentColor", "") ?: ""
        Constants.backgroundColor = prefs?.getString("backgroundColor", "") ?: ""
        Constants.stickyButtonColor = prefs?.getString("stickyButtonColor", "") ?: ""
    }

    /**
     * Clears all session-related data for the current or last known user.
     */
    fun clearSession() {
        // Needs the context stored by configure; before that the call does nothing at all,
        // including the ViewModel reset and the clear action.
        val context = this.context ?: return
        try {
            // A blank or missing email is passed as null rather than as an empty string.
            WidgetStorageManager.clearAllSettings(
                context,
                appToken,
                email.takeUnless { it.isNullOrBlank() }
            )
        } catch (e: Exception) {
            // A storage failure is only logged, and the ViewModel reset and clear action below
            // still run.
            ErrorLog.logException(e, true)
        }
        chatViewModelInstance = null
        // Runs the action last registered through setClearSessionAction; nothing happens when none
        // was registered.
        clearSessionAction?.invoke()
    }

    /**
     * Holds a single action; registering again replaces the earlier one.
     */
    private var clearSessionAction: (() -> Unit)? = null

    internal fun setClearSessionAction(action: () -> Unit) {
        this.clearSessionAction = action
    }

    /**
     * Unlike clearSession, leaves persisted data untouched, including the last user email, so
     * ensureConfigured or showChat can bring that email back.
     */
    internal fun clearInMemoryPrefillFields() {
        name = null
        email = null
        phoneNo = null
        fields = null
        usertoken = null
        chatViewModelInstance = null
    }

    internal fun getAppDetails(context: Context, brandUrl: String) {
        try {
            val appName: String
            val appVersion: String
            val packageManager = context.packageManager
            val packageName = context.packageName
            // A failed package lookup yields null, and the fields below fall back to "Unknown App"
            // and "Unknown Version" instead of throwing.
            val packageInfo = try {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            appName =
                packageInfo?.applicationInfo?.let { packageManager.getApplicationLabel(it) }?.toString()
                    ?: "Unknown App"
            appVersion = packageInfo?.versionName ?: "Unknown Version"
            // Example: manufacturer "Maker" and model "M1" give "Maker M1"; version reads like
            // "Android 14 (API 34)".
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
            val version = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
            // After setPlatform("Hybrid", "1.2") this yields "1.2 (Hybrid)"; without it, the
            // bundled version string followed by "(Android)".
            val sdkVersion =
                if (this.platform != null && this.version != null) "${this.version} (${this.platform})" else "${context.getString(R.string.bdsdk_version)} (Android)"

            // Reads the in-memory appToken, which configure sets before calling here, so APPTOKEN
            // is empty only when no token is known.
            this.APPTOKEN = appToken ?: ""
            appInfoLocal = mapOf(
                "deviceName" to deviceName,
                "version" to version,
                "appName" to appName,
                "appVersion" to appVersion,
                "sdkVersion" to sdkVersion,
                "brandUrl" to brandUrl,
                "platform" to (this.platform ?: "Android"),
            )
            // Serialized with Gson as a flat JSON object of the seven string entries above.
            applicationInfo=Gson().toJson(appInfoLocal)
        } catch (e: Exception) {
            ErrorLog.logException(e, true)
        }
    }

    /**
     * Defines the enabling the usage of custom fonts of the application in the SDK UI.
     */
    fun applyCustomFontFamily(
        regular: Int,
        medium: Int,
        semiBold: Int,
        bold: Int
    ) {
        // The four IDs are only wrapped and handed to FontFamilyConfig; no check on them happens
        // here.
        val fontResources = AppFontResourceIds(
            normal = regular,
            medium = medium,
            semiBold = semiBold,
            bold = bold
        )
        FontFamilyConfig.setAppFonts(fontResources)
    }

    /**
     * Enables logging inside the SDK.
     */
    private var loggingEnabled: Boolean = false
    fun enableLogging() {
        // The flag is set first so configureLogging picks the BODY level.
        loggingEnabled = true
        configureLogging()
    }

    internal fun isLoggingEnabled(): Boolean {
        return loggingEnabled
    }

    /**
     * Adjust device level SystemFontScaling
     */
    private var applySystemFontScaling: Boolean = false
    /**
     * Default is false; the value is read back through isSystemFontScalingEnabled.
     */
    fun setSystemFontSize(enable: Boolean) {
        applySystemFontScaling = enable
    }

    internal fun isSystemFontScalingEnabled(): Boolean {
        return applySystemFontScaling
    }

    /**
     * Adjust logging configuration after SDK is initialized.
     * - If enabled → logs full HTTP bodies (HttpLoggingInterceptor.Level.BODY).
     * - If disabled → disables logging completely.
     */
    private fun configureLogging() {
        if (isLoggingEnabled()) {
            HttpClientService.setLogLevel(HttpLoggingInterceptor.Level.BODY)
        } else {
            HttpClientService.setLogLevel(HttpLoggingInterceptor.Level.NONE)
        }
    }

    /**
     * Checks whether an incoming push message was sent by the chat SDK.
     */
    fun isFromChatSDK(messageData: Map<String, String>): Boolean {
        // Only the presence of the key matters; its value, even empty or "false", is not checked.
        return messageData.containsKey("isFromChatSDK")
    }

    /**
     * Tracks app lifecycle state as seen by the system.
     */
    private enum class AppState {
        FOREGROUND,
        BACKGROUND,
        TERMINATED
    }

    /**
     * Represents the current screen/state of the SDK.
     */
    enum class SDKScreenState {
        /** SDK is closed/minimized */
        CLOSED,
        /** Showing conversation list screen */
        CONVERSATION_LIST,
        /** Showing chat conversation screen */
        CHAT_SCREEN,
        /** SDK is visible on another screen */
        OTHER;

        /** Check if SDK is currently visible */
        val isSDKVisible: Boolean
            get() = this != CLOSED

        /** Check if chat screen is active */
        val isChatScreenActive: Boolean
            get() = this == CHAT_SCREEN
    }

    /**
     * Determine current app process state.
     * Returns one of FOREGROUND, BACKGROUND, or TERMINATED.
     */
    private fun getAppState(context: Context): AppState {
        // Any exception, a missing ActivityManager, no process list or no process holding this
        // package all count as TERMINATED.
        return try {
            val packageName = context.packageName
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return AppState.TERMINATED
            val processes = am.runningAppProcesses ?: return AppState.TERMINATED
            // Takes the first process listing this package, so with several processes the result
            // depends on list order.
            val proc = processes.firstOrNull { it.pkgList.contains(packageName) }
                ?: return AppState.TERMINATED

            // If importance is 100 or 200 the app process is considered in the foreground
            if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE ||
                proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                AppState.FOREGROUND
            } else {
                // Every other importance, such as service or cached, counts as BACKGROUND.
                AppState.BACKGROUND
            }
        } catch (e: Exception) {
            AppState.TERMINATED
        }
    }

    /**
     * Disables push notifications for the current user session.
     */
    fun disablePushNotification() {
        // Reads only the token persisted by configure; a token given to enablePushNotification but
        // never saved by a later configure makes this return early, leaving
        // isPushNotificationEnabled true.
        val fcmToken = prefs?.getString(KEY_FCM_TOKEN, "")
        if (fcmToken.isNullOrBlank()) {
            return
        }

        // Cleared before the request, so the flag is false even if deletion fails.
        isPushNotificationEnabled = false

        sdkScope.launch {
            try {
                val service = ApiService()
                // Runs on the IO scope; because of the SupervisorJob, a failure here does not
                // cancel other coroutines in sdkScope.
                val response = service.deleteDeviceToken(fcmToken)

                if (response.isSuccess) {
                    isPushNotificationEnabled = false
                } else {
                    handleApiException(response)
                }
            } catch (e: Exception) {
                ErrorLog.logException(e, true)
            }
        }
    }

    /**
     * Enables push notifications for the current user session.
     */
    fun enablePushNotification(fcmToken: String) {
        // Both values are set before any check, so the flag is true even when no registration
        // request is sent.
        FCMTOKEN = fcmToken
        isPushNotificationEnabled = true

        sdkScope.launch {
            try {
                // Without the context saved by configure, nothing is sent.
                val ctx = context ?: return@launch

                // Read current user identifiers from widget storage; a user not stored yet gets the
                // token registered with their first conversation.
                if (!WidgetStorageManager.isUserExistAlready(ctx, appToken, email)) {
                    return@launch
                }

                // rId is required; rType defaults to "0" when absent.
                val rId = WidgetStorageManager.getSetting(ctx, "rId", appToken, email) ?: return@launch
                val rType = WidgetStorageManager.getSetting(ctx, "rType", appToken, email) ?: "0"

                // Build request
                val json = JsonObject()
                json.addProperty("appTypeId", 1)
                json.addProperty("deviceToken", fcmToken)
                // APPTOKEN is non-null once getAppDetails ran, even if empty, so appToken is used
                // only before that.
                json.addProperty("appId", APPTOKEN ?: appToken ?: "")

                val additionalConfig = JsonObject()
                val deviceName = appInfoLocal["deviceName"] ?: ""
                additionalConfig.addProperty("deviceName", deviceName)
                json.add("additionalConfig", additionalConfig)

                // Example: rType "0" with rId "abc" sends visitorId "abc" and userId 0; rType "1"
                // with rId "42" sends userId 42, and a non-numeric rId sends 0.
                if (rType == "0") {
                    json.addProperty("visitorId", rId)
                    json.addProperty("userId", 0)
                } else {
                    json.addProperty("userId", rId.toIntOrNull() ?: 0)
                }

                val service = ApiService()
                val response = service.updateDeviceToken(json)

                if (!response.isSuccess) {
                    handleApiException(response)
                }
            } catch (e: Exception) {
                ErrorLog.logException(e, true)
            }
        }
    }

    /**
     * Receives incoming push message and triggers appropriate notification handling.
     */
    fun handlePushNotifications(context: Context, messageData: Map<String, String>, icon: IconCompat) {
        try {
            android.util.Log.d("BoldDeskChatSDK", "handlePushNotifications: $messageData , isSdk: ${currentScreenState.isSDKVisible}")

            // A missing id leaves the chat intent without a conversationId extra.
            val conversationId: String? = messageData["id"]

            // Check screen state - suppress notification if SDK is visible
            if (currentScreenState.isSDKVisible) {
                android.util.Log.d("BoldDeskChatSDK", "Notification suppressed: SDK is currently visible (state=${_currentScreenState})")
                return
            }

            val messageBody: String? = messageData["body"]

            val messageTitle: String? = messageData["title"]

            // Get default channel ID from strings.xml
            val defaultChannelId = context.getString(R.string.default_notification_channel_id)

            // Define intents
            val hostLauncherIntent: Intent = context.packageManager
                .getLaunchIntentForPackage(context.packageName) ?: Intent(Intent.ACTION_MAIN).apply {
                // Fallback when the package has no launch intent: a MAIN/LAUNCHER intent limited
                // to this package.
                addCategory(Intent.CATEGORY_LAUNCHER)
                setPackage(context.packageName)
            }

            // SINGLE_TOP reuses MainActivity when it already sits on top instead of stacking a
            // second instance.
            val sdkChatIntent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                conversationId?.let { putExtra("conversationId", it) }
            }

            // Example: with the app in the foreground only the chat screen opens; in the
            // background or when terminated, the host launcher screen is placed under it so Back
            // returns to the app.
            val pendingIntent: PendingIntent = when (getAppState(context)) {
                AppState.FOREGROUND -> {
                    // The random request code in 0..99999 keeps notifications from sharing one
                    // PendingIntent, so FLAG_UPDATE_CURRENT rarely swaps another notification's
                    // conversationId.
                    PendingIntent.getActivity(
                        context,
                        secureRandom.nextInt(100000),
                        sdkChatIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )!!
                }
                AppState.BACKGROUND -> {
                    TaskStackBuilder.create(context)
                        .apply {
                            addNextIntent(hostLauncherIntent)
                            addNextIntent(sdkChatIntent)
                        }
                        .getPendingIntent(
                            secureRandom.nextInt(100000),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )!!
                }
                AppState.TERMINATED -> {
                    // From a terminated state the host is started fresh with CLEAR_TOP and
                    // NEW_TASK, and the chat screen is stacked on top of it.
                    hostLauncherIntent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                    sdkChatIntent.addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    )

                    TaskStackBuilder.create(context)
                        .apply {
                            addNextIntent(hostLauncherIntent)
                            addNextIntent(sdkChatIntent)
                        }
                        .getPendingIntent(
                            secureRandom.nextInt(100000),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )!!
                }
            }

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val channel = NotificationChannel(
                defaultChannelId,
                "SDK Default Channel",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Default notification channel"
            }

            // Creating a channel that already exists keeps the user's importance setting, so
            // repeated calls only refresh its name and description.
            notificationManager.createNotificationChannel(channel)

            // AutoCancel removes the notification after a tap; a null title or body leaves that
            // line empty.
            val notification = NotificationCompat.Builder(context, defaultChannelId)
                .setSmallIcon(icon)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent).build()

            // A random ID per notification makes each push add a new entry instead of replacing
            // the previous one.
            notificationManager.notify(secureRandom.nextInt(), notification)

        } catch (e: Exception) {
            // Any failure, such as a missing resource or channel error, is only logged and no
            // notification is shown.
            ErrorLog.logException(e, true)
        }
    }

    /**
     * Read by getAppDetails, so calling this before configure puts the values into the app info; a
     * later call takes effect only when getAppDetails runs again.
     */
    fun setPlatform(sdkPlatform: String, sdkVersion: String) {
        this.platform = sdkPlatform
        this.version = sdkVersion
    }
}
