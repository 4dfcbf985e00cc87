/*
 * Runs the client side of an XMPP session over an OkHttp WebSocket. When the server opens the
 * stream, credentials go out once by SASL PLAIN. On auth success the stream is restarted, a
 * resource is bound, a session is started and message carbons are enabled. The connection is then
 * marked available, and after an earlier disconnect the requester id, type and JID are refreshed
 * from the conversation status API and persisted. A not-authorized failure clears the stored token
 * expiry and triggers a reconnect; the flags below carry state between these callbacks.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.common.ErrorLog
import com.evdevex.bolddeskandroidchatSDK.enums.ConnectionStatus
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.w3c.dom.Element
import unnamed.NotificationType

/**
 * The view model provides the app context, footer and notification updates and the cached
 * conversation list; scope runs the storage writes, the reconnect and the status refresh.
 */
class XmppServer(val chatViewModel: ChatViewModel, private val scope: CoroutineScope) {

    /**
     * Read when building the auth stanza; the status refresh after a reconnect can rewrite it and
     * userJID.
     */
    var authToken = ""
    var userJID = "" // Format: user@domain
    /**
     * Used as the presence thread when enabling carbons and as the first choice for the status
     * refresh.
     */
    var conversationID = ""
    var requesterType: Int = 0

    // Set once a reconnect after a disconnect has completed
    private var allowSilentReconnect = false

    /**
     * Keeps the credentials from being sent more than once on this connection.
     */
    private var isAuthSent = false
    /**
     * When true, the next auth success takes the reconnect path, with the online notice and the
     * requester refresh, and clears it.
     */
    private var isDisconnected: Boolean = false
    private var isXMPPServerConnected = false

    /**
     * Acts only when the failure holds a not-authorized element; any other failure returns without
     * changes. The storage write and the reconnect run in separate launches on different
     * dispatchers, so the reconnect is not ordered after the write.
     */
    private fun handleAuthFailure(root: Element) {
        try {
            // Some servers reply with <failure><not-authorized/></failure>
            val notAuth = root.getElementsByTagName("not-authorized").length > 0
            if (!notAuth) return
            // Clear token expiry in storage and perform a reconnect
            scope.launch(Dispatchers.IO) {
                try {
                    // Persist an empty tokenExpiry to mark expired token state
                    WidgetStorageManager.updateSetting(chatViewModel.appContext, "tokenExpiry", "", BoldDeskChatSDK.appToken, BoldDeskChatSDK.email)
                } catch (e: Exception) {
                    ErrorLog.logException(e, true)
                }
            }
            // Attempt reconnect on the main thread
            scope.launch(Dispatchers.Main) {
                try {
                    reconnect()
                } catch (e: Exception) {
                    ErrorLog.logException(e, true)
                }
            }
        } catch (e: Exception) {
            ErrorLog.logException(e, true)
        }
    }

    /**
     * Answers the server's stream open with a SASL PLAIN auth stanza built from userJID and
     * authToken.
     */
    private fun handleOpenResponse(ws: WebSocket) {
        if (!isAuthSent) {
            val authXml = """
                <auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>
                    ${buildPlainAuth(userJID, authToken)}
                </auth>
            """.trimIndent()
            ws.send(authXml)
            // Set right after sending so that a repeated open response does not send the
            // credentials again.
            isAuthSent = true
        }
    }

    /**
     * Sends the post-auth steps in the order XMPP expects: a new stream header, then resource
     * binding, then the session, then carbons.
     */
    private fun handleAuthSuccess(ws: WebSocket, domain: String, connectionStatusCallback: ((ConnectionStatus) -> Unit)? = null) {
        // After SASL success the server expects a fresh stream header on the same socket before it
        // accepts binding.
        ws.send("<open xmlns='urn:ietf:params:xml:ns:xmpp-framing' to='$domain' version='1.0'/>")
        ws.send("<iq id='_bind_auth_2' type='set' xmlns='jabber:client'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>")
        ws.send("<iq id='_session_auth_2' type='set' xmlns='jabber:client'><session xmlns='urn:xmpp:session'/></iq>")

        // ENABLE message carbons so our own sent messages are received on this connection (for multi-device).
        enableCarbons(ws)

        // Mark connection available and update UI for footer
        isXMPPServerConnected = true
        chatViewModel.updateFooterVisibility()
        // If we were previously disconnected, refresh the requester details of the current conversation
        if (isDisconnected) {
            // Cleared first so that a later auth success does not repeat the notice and the
            // refresh.
            isDisconnected = false
            // Show the server-online notification
            chatViewModel.showNotification(NotificationType.ServerOnline, true)
            // Allow silent reconnects from now on
            if (!allowSilentReconnect) allowSilentReconnect = true
            // Runs without blocking the caller, so Connected is reported before the requester
            // details are updated.
            scope.launch(Dispatchers.IO) {
                try {
                    // Fetch the conversation status info and persist the requester id/type it returns

                    // Use this.conversationID field, or fallback to conversation list
                    var conversationToCheck = this@XmppServer.conversationID
                    // A blank id falls back to the first cached conversation; with no list or an
                    // empty list it stays blank and the refresh is skipped.
                    if (conversationToCheck.isBlank()) {
                        // Try to get conversation ID from conversation list as fallback
                        val firstConversation = chatViewModel.conversationsListResponse.value?.conversationList?.firstOrNull()
                        conversationToCheck = firstConversation?.conversationId ?: ""
                    }
                    
                    if (conversationToCheck.isNotBlank()) {
                        try {
                            val api = com.evdevex.bolddeskandroidchatSDK.services.ApiService()
                            val resp = api.getConversationStatusInfo(conversationToCheck)
                            if (resp.isSuccess && resp.data != null) {
                                // A parse failure is logged and yields null, which skips the
                                // updates without aborting the coroutine.
                                val info: com.evdevex.bolddeskandroidchatSDK.models.IChatStatusInfo? = try { com.google.gson.Gson().fromJson(resp.data.toString(), com.evdevex.bolddeskandroidchatSDK.models.IChatStatusInfo::class.java) } catch (e: Exception) { ErrorLog.logException(e, true); null }
                                if (info != null) {
                                    val st = info
                                    // Check and update rId and rType from API response
                                    // Always update if API returns valid values
                                    st.requestedByUserId?.let { ridInt ->
                                        val rid = ridInt.toString()
                                        requesterId = rid
                                        try { WidgetStorageManager.updateSetting(chatViewModel.appContext, "rId", requesterId, BoldDeskChatSDK.appToken, BoldDeskChatSDK.email) } catch (_: Exception) {}
                                        
                                        // Update userJID with new requesterId
                                        // Only if the local part differs from it
                                        if (userJID.contains("@")) {
                                            // Splitting with limit 2 keeps any later "@" in the
                                            // domain part: with requesterId "57", "42@host"
                                            // becomes "57@host".
                                            val parts = userJID.split("@", limit = 2)
                                            val localPart = parts.getOrElse(0) { "" }
                                            val domainPart = parts.getOrElse(1) { "" }
                                            // An unchanged local part skips the JID write and the
                                            // change notice.
                                            if (localPart != requesterId) {
                                                userJID = "$requesterId@$domainPart"
                                                // Persist updated userJID
                                                try {
                                                    WidgetStorageManager.updateSetting(chatViewModel.appContext, "userJid", userJID, BoldDeskChatSDK.appToken, BoldDeskChatSDK.email)
                                                } catch (_: Exception) {}
                                                // Notify ChatService to update its userId field
                                                scope.launch(Dispatchers.Main) {
                                                    ChatService.notifyJidChanged(this@XmppServer)
                                                }
                                            }
                                        }
                                    }
                                    // A null requesterType leaves the current field and the stored
                                    // rType as they are.
                                    st.requesterType?.let { rt ->
                                        requesterType = rt
                                        try { WidgetStorageManager.updateSetting(chatViewModel.appContext, "rType", rt.toString(), BoldDeskChatSDK.appToken, BoldDeskChatSDK.email) } catch (_: Exception) {}
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            ErrorLog.logException(e, true)
                        }
                    }
                } catch (e: Exception) {
                    ErrorLog.logException(e, true)
                } finally {
                    scope.launch(Dispatchers.Main) {
                    }
                }
            }
        }
        // Final call for initial connection completion
        connectionStatusCallback?.invoke(ConnectionStatus.Connected)
    }

    /**
     * Sends a presence stanza that turns on carbons and carries conversationID as its thread.
     */
    private fun enableCarbons(ws: WebSocket) {
        // Enable carbons 
        val presenceStanza = """
            <presence xmlns="jabber:client">
                <enable xmlns="urn:xmpp:carbons:2"/>
                <thread>$conversationID</thread>
            </presence>
        """.trimIndent()
        ws.send(presenceStanza)
    }
}
