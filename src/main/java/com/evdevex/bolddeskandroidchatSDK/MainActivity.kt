/*
 * The activity that showChat and a tapped push notification start. It restores the configuration
 * when the process was started by a push, takes the shared ChatViewModel, and shows the SDK's
 * screens inside the SDK theme. A "conversationId" extra, in the first intent or in a later one
 * delivered to the running activity, opens that conversation. clearSession closes it, and the
 * screen state goes back to CLOSED once it finishes, and while it is stopped (minimised).
 */
package com.evdevex.bolddeskandroidchatSDK

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.evdevex.bolddeskandroidchatSDK.ui.theme.BoldDeskAndroidChatSDKTheme
import com.evdevex.bolddeskandroidchatSDK.view.ChatNavigation
import com.evdevex.bolddeskmobileSDK.BoldDeskSupportSDK

class MainActivity : ComponentActivity() {

    /**
     * Conversation asked for by the latest intent; the navigation opens it and sets it back to null.
     */
    private val requestedConversationId = mutableStateOf<String?>(null)

    /** The screen shown when the activity stopped; screens set their state only when composed. */
    private var stoppedScreenState: BoldDeskChatSDK.SDKScreenState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BoldDeskChatSDK.ensureConfigured(this)
        val chatViewModel = BoldDeskChatSDK.getOrCreateChatViewModel(this)
        BoldDeskChatSDK.setClearSessionAction { finish() }
        requestedConversationId.value = intent.getStringExtra(EXTRA_CONVERSATION_ID)
        enableEdgeToEdge()
        setContent {
            BoldDeskAndroidChatSDKTheme {
                ChatNavigation(chatViewModel, requestedConversationId, onClose = { finish() })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra(EXTRA_CONVERSATION_ID)?.let { requestedConversationId.value = it }
    }

    override fun onStart() {
        super.onStart()
        stoppedScreenState?.let { BoldDeskChatSDK.setScreenState(it) }
    }

    override fun onStop() {
        stoppedScreenState = BoldDeskChatSDK.currentScreenState
        BoldDeskChatSDK.setScreenState(BoldDeskChatSDK.SDKScreenState.CLOSED)
        super.onStop()
    }

    override fun onDestroy() {
        if (isFinishing) {
            BoldDeskChatSDK.setScreenState(BoldDeskChatSDK.SDKScreenState.CLOSED)
            BoldDeskSupportSDK.setFromChatSDK(false)
        }
        super.onDestroy()
    }

    private companion object {
        const val EXTRA_CONVERSATION_ID = "conversationId"
    }
}
