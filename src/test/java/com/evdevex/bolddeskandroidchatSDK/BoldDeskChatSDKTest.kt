/*
 * Drives BoldDeskChatSDK's public calls under Robolectric against a local ChatBackend:
 * configuration restored from preferences, host colours, theme and fonts, prefill fields and
 * session clearing, push token registration and push notifications. The SDK keeps its settings in
 * process-wide objects, so reset undoes each test's prefill, colours, theme and screen state and
 * stops the backend. Chats are opened through startBackendChat, which configures the SDK, sends a
 * first message and waits until it is delivered. The backend's conversations and deviceTokens maps
 * then show what the SDK sent.
 */
package com.evdevex.bolddeskandroidchatSDK

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.core.graphics.drawable.IconCompat
import androidx.test.core.app.ApplicationProvider
import chatbackend.ChatBackend
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK.SDKScreenState
import com.evdevex.bolddeskandroidchatSDK.common.Constants
import com.evdevex.bolddeskandroidchatSDK.enums.ThemePreference
import com.evdevex.bolddeskandroidchatSDK.services.ApiEndpoints
import com.evdevex.bolddeskandroidchatSDK.services.WidgetStorageManager
import com.evdevex.bolddeskandroidchatSDK.ui.fonts.FontFamilyConfig
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.ui.theme.applyThemeFromServer
import com.evdevex.bolddeskmobileSDK.BoldDeskSupportSDK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The host's calls on BoldDeskChatSDK: configuration, appearance, prefill and session, push. */
@RunWith(RobolectricTestRunner::class)
class BoldDeskChatSDKTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = ChatBackend(port = 0)

    /**
     * Runs after every test, because each test would otherwise inherit the SDK state left by the
     * one before.
     */
    @After
    fun reset() {
        backend.stop()
        BoldDeskChatSDK.clearInMemoryPrefillFields()
        // Blank colours here mean the next test sees only the colours it applies itself.
        Constants.appBarColor = ""
        Constants.accentColor = ""
        BoldDeskChatSDK.theme = null
        BoldDeskChatSDK.setScreenState(SDKScreenState.CLOSED)
    }

    @Test
    fun configurationIsRestoredFromPreferencesInAFreshProcess() {
        // With no token in memory and nothing saved yet, ensureConfigured reports false.
        BoldDeskChatSDK.appToken = null
        assertFalse(BoldDeskChatSDK.ensureConfigured(context)) // nothing stored yet

        // Read back below as sdkVersion in the form "version (platform)", here "1.2 (Hybrid)".
        BoldDeskChatSDK.setPlatform("Hybrid", "1.2")
        BoldDeskChatSDK.configure(context, "app1", "https://help.example", "en")
        // a new process: memory is empty, preferences remain
        BoldDeskChatSDK.appToken = null
        // Endpoints and culture are cleared as well, so the asserts below can pass only if
        // ensureConfigured reloads them from preferences.
        ApiEndpoints.configureEndpoints("")
        ApiEndpoints.culture = ""

        assertTrue(BoldDeskChatSDK.ensureConfigured(context))
        assertEquals("app1", BoldDeskChatSDK.getAppToken())
        assertEquals("https://help.example", ApiEndpoints.BASE_URL)
        // The culture was given as "en" and comes back as "en-US".
        assertEquals("en-US", ApiEndpoints.culture)
        assertEquals("1.2 (Hybrid)", BoldDeskChatSDK.appInfoLocal["sdkVersion"])
        assertTrue(BoldDeskSupportSDK.isFromChatSDK)
    }

    @Test
    fun hostColoursSurviveARestartAndHostThemeAndFontsWin() {
        BoldDeskChatSDK.configure(context, "app1", "https://help.example")
        // The colours are applied, wiped from Constants, and configure is run again; the
        // ColorTheme asserts then show that configure reloaded them.
        BoldDeskChatSDK.applyTheme(context, appBarColor = "#112233", accentColor = "#445566")
        Constants.appBarColor = ""
        Constants.accentColor = ""
        BoldDeskChatSDK.configure(context, "app1", "https://help.example")
        assertEquals(Color(0xFF112233), ColorTheme.appBarColor)
        assertEquals(Color(0xFF445566), ColorTheme.actionColorPrimaryBg)

        // A host preference of DARK beats the server's "light", and applyThemeFromServer returns
        // the preference it chose.
        BoldDeskChatSDK.setPreferredTheme(BoldDeskChatSDK.SDKTheme.DARK)
        assertEquals(ThemePreference.DARK, applyThemeFromServer(context, "light"))
        // Clears the host preference and reapplies the server theme, so a dark theme does not stay
        // set for later tests.
        BoldDeskChatSDK.theme = null
        applyThemeFromServer(context, "light")

        // The first argument lands in configuredRegularFont, so passing inter_bold there can be
        // seen, and the configured family is no longer the library default.
        BoldDeskChatSDK.applyCustomFontFamily(R.font.inter_bold, R.font.inter_medium, R.font.inter_semibold, R.font.inter_regular)
        assertEquals(R.font.inter_bold, FontFamilyConfig.configuredRegularFont)
        assertNotSame(FontFamilyConfig.libraryDefaultFontFamily, FontFamilyConfig.configuredFontFamily)
        // Puts inter_regular back in the first slot, so the bold face does not stay configured as
        // the regular font after this test.
        BoldDeskChatSDK.applyCustomFontFamily(R.font.inter_regular, R.font.inter_medium, R.font.inter_semibold, R.font.inter_bold)
    }

    @Test
    fun prefillReachesTheNewConversationAndClearSessionForgetsTheUser() {
        // Name, email, phone and one custom field are set before the chat, so they travel with the
        // new conversation.
        BoldDeskChatSDK.setPrefillFields("Kim", "kim@example.com", "555-0101", mapOf("city" to "Oslo"))
        var cleared = false
        BoldDeskChatSDK.setClearSessionAction { cleared = true }
        val vm = startBackendChat(context, backend)

        // The backend keys each conversation by the id the XMPP session uses, so the requester it
        // saved can be read directly.
        val conversation = backend.conversations.getValue(vm.xmppServer.conversationID)
        assertEquals("Kim", conversation.requester.name)
        assertEquals("555-0101", conversation.requester.phoneNo)
        // The custom field arrives as a JSON string, hence the quotes in its text form.
        assertEquals("\"Oslo\"", conversation.fields["city"].toString())
        // The requester id is also stored under the "rId" setting, which clearSession must remove.
        assertEquals(vm.xmppServer.requesterId, WidgetStorageManager.getSetting(context, "rId"))

        // clearSession removes the stored requester, calls the host's clear action and drops the
        // cached view model, so the next call builds a new one.
        BoldDeskChatSDK.clearSession()
        assertNull(WidgetStorageManager.getSetting(context, "rId"))
        assertTrue(cleared)
        assertNotSame(vm, BoldDeskChatSDK.getOrCreateChatViewModel(context))
    }

    @Test
    fun pushTokenIsRegisteredForTheUserAndDeletedAgain() {
        // enabled before the user's first chat: registered with the new conversation
        BoldDeskChatSDK.enablePushNotification("fcm-1")
        val vm = startBackendChat(context, backend)
        // A token enabled before any chat reaches the backend with the conversation, keyed by
        // requesterId; removing it lets the next step see a fresh registration.
        assertEquals(vm.xmppServer.requesterId, backend.deviceTokens.remove("fcm-1")!!["requesterId"].asString)

        // Enabling again once the user exists registers under userId, and not at once, hence the
        // wait.
        BoldDeskChatSDK.enablePushNotification("fcm-1")
        awaitUntil { backend.deviceTokens.containsKey("fcm-1") }
        assertEquals(vm.xmppServer.requesterId, backend.deviceTokens.getValue("fcm-1")["userId"].asString)

        // the next launch configures again and keeps the token
        BoldDeskChatSDK.configure(context, backend.appToken, backend.baseUrl)
        // Disabling after a fresh configure still finds the saved token, deletes it at the backend
        // and clears the flag.
        BoldDeskChatSDK.disablePushNotification()
        awaitUntil { backend.deviceTokens.isEmpty() }
        assertFalse(BoldDeskChatSDK.isPushNotificationEnabled)
    }

    @Test
    fun pushShowsANotificationOnlyWhileNoSdkScreenShows() {
        // Push data is recognised by its isFromChatSDK entry; a payload without it is not treated
        // as the SDK's.
        val data = mapOf("isFromChatSDK" to "true", "id" to "c7", "title" to "Ann", "body" to "Hi")
        val icon = IconCompat.createWithResource(context, android.R.drawable.ic_dialog_info)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertTrue(BoldDeskChatSDK.isFromChatSDK(data))
        assertFalse(BoldDeskChatSDK.isFromChatSDK(mapOf("title" to "Sale")))

        BoldDeskChatSDK.configure(context, backend.appToken, backend.start())
        // A Compose dispatch lost with an earlier test's looper queue would freeze the screen, so
        // it is posted again before the activity starts.
        resumeComposeDispatcher()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitUntil { BoldDeskChatSDK.currentScreenState == SDKScreenState.CONVERSATION_LIST }
        // While an SDK screen is on top, the push posts no notification.
        BoldDeskChatSDK.handlePushNotifications(context, data, icon)
        assertEquals(0, notifications.allNotifications.size)

        // Pausing and stopping the activity leaves no SDK screen showing, so the same push now
        // posts exactly one notification.
        screen.pause().stop() // minimised
        BoldDeskChatSDK.handlePushNotifications(context, data, icon)
        val shown = notifications.allNotifications.single()
        assertEquals("Ann", shown.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notification starts MainActivity with the conversation id taken from the
        // push data.
        val tap = shadowOf(shown.contentIntent).savedIntents.last()
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("c7", tap.getStringExtra("conversationId"))

        // After resuming, the state is the conversation list again.
        screen.start().resume()
        assertEquals(SDKScreenState.CONVERSATION_LIST, BoldDeskChatSDK.currentScreenState)
        screen.pause().stop().destroy()
        // A condition that is already true makes awaitUntil idle the main looper once, running
        // what destroy posted before reset.
        awaitUntil { true }
    }
}
