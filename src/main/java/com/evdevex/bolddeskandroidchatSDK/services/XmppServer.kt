package com.evdevex.bolddeskandroidchatSDK.services

import android.util.Base64
import android.util.Log
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.common.ErrorLog
import com.evdevex.bolddeskandroidchatSDK.common.convertFieldValuesToText
import com.evdevex.bolddeskandroidchatSDK.common.getChatMessageTime
import com.evdevex.bolddeskandroidchatSDK.common.playSound
import com.evdevex.bolddeskandroidchatSDK.enums.CTATypeEnum
import com.evdevex.bolddeskandroidchatSDK.enums.ChatAppID
import com.evdevex.bolddeskandroidchatSDK.enums.ChatFormsModuleEnum
import com.evdevex.bolddeskandroidchatSDK.enums.ChatStates
import com.evdevex.bolddeskandroidchatSDK.enums.ChatWorkflowBlockSubType
import com.evdevex.bolddeskandroidchatSDK.enums.ChatWorkflowBlockType
import com.evdevex.bolddeskandroidchatSDK.enums.CloseChatSessionsReasonEnum
import com.evdevex.bolddeskandroidchatSDK.enums.ConnectionStatus
import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.enums.MessageDirection
import com.evdevex.bolddeskandroidchatSDK.enums.MessageType
import com.evdevex.bolddeskandroidchatSDK.enums.RequesterType
import com.evdevex.bolddeskandroidchatSDK.enums.TextFormat
import com.evdevex.bolddeskandroidchatSDK.enums.UserType
import com.evdevex.bolddeskandroidchatSDK.models.CarouselItem
import com.evdevex.bolddeskandroidchatSDK.models.CtaButton
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.models.FieldInfo
import com.evdevex.bolddeskandroidchatSDK.models.FieldValueDetails
import com.evdevex.bolddeskandroidchatSDK.models.FormDetails
import com.evdevex.bolddeskandroidchatSDK.models.IFile
import com.evdevex.bolddeskandroidchatSDK.models.Message
import com.evdevex.bolddeskandroidchatSDK.models.Scheduler
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import java.io.StringReader
import java.net.URLEncoder
import java.time.Instant
import java.util.ArrayList
import java.util.Locale
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource
import com.evdevex.bolddeskandroidchatSDK.enums.NotificationType

class XmppServer(
    internal val chatViewModel: ChatViewModel,
    private val scope: CoroutineScope
) {
    var webSocket: WebSocket? = null
    var isAuthSent = false
    var userJID = ""
    private val _conversationIdFlow = MutableStateFlow("")
    val conversationIdFlow: StateFlow<String> = _conversationIdFlow.asStateFlow()
    var conversationID: String = ""
        set(value) { field = value; _conversationIdFlow.value = value }
    var authToken = ""
    var requesterId = ""
    var requesterType = 0
    var isDisconnected = false
    var isXMPPServerConnected = false
    var allowSilentReconnect = true
    public var sessionId: String = ""
    private fun checkAuthTokenExpiry(scheduleTokenRefresh: Boolean): Boolean {
        return runBlocking {
            try {
                // The app token is needed to read the stored settings
                val token = BoldDeskChatSDK.appToken ?: return@runBlocking false
                val widgetId = chatViewModel.widgetConfig?.widgetId ?: ""
                val storageData = WidgetStorageManager.getAllSettings(
                    chatViewModel.appContext,
                    token,
                    BoldDeskChatSDK.email
                ) ?: return@runBlocking false

                if (storageData.containsKey("token")) {
                    val authToken = storageData["token"]
                    if (!authToken.isNullOrEmpty()) {
                        // Update local token value
                        this@XmppServer.authToken = authToken

                        // Verify token expiry
                        if (storageData.containsKey("tokenExpiry")) {
                            val tokenExpiry = storageData["tokenExpiry"]
                            if (!tokenExpiry.isNullOrEmpty()) {
                                val tokenExpiryTimeSpan = chatViewModel.calculateTokenExpiry(expiry = tokenExpiry)
                                when {
                                    tokenExpiryTimeSpan <= 2 -> {
                                        // Token has expired or is about to expire
                                        return@runBlocking chatViewModel.updateAuthToken(
                                            requesterId = requesterId,
                                            widgetId = widgetId,
                                            conversationId = conversationID
                                        )
                                    }
                                    scheduleTokenRefresh -> {
                                        // Token valid, refresh it shortly before it expires
                                        scope.launch(Dispatchers.IO) {
                                            scheduleAuthTokenRefresh(tokenExpiryTimeSpan, widgetId)
                                        }
                                        return@runBlocking true
                                    }
                                    else -> {
                                        return@runBlocking true
                                    }
                                }
                            }
                        }
                    }
                }

                // Token or its expiry not found, fetch a new one
                return@runBlocking chatViewModel.updateAuthToken(
                    requesterId = requesterId,
                    widgetId = widgetId,
                    conversationId = conversationID
                )
            } catch (e: Exception) {
                Log.e("XmppServer", "Error checking token expiry: ${e.localizedMessage}")
                ErrorLog.logException(e, true)
                return@runBlocking false
            }
        }
    }

    fun connect(shouldCheckAuthToken: Boolean = true, scheduleTokenRefresh: Boolean = false, connectionStatusCallback: ((ConnectionStatus) -> Unit)? = null) {
        val widgetConfig = chatViewModel.widgetConfig ?: return
        val widgetId = widgetConfig.widgetId ?: return

        if (shouldCheckAuthToken) {
            val isTokenValid = checkAuthTokenExpiry(scheduleTokenRefresh)
            if (!isTokenValid) return
        }

        val client = OkHttpClient()
        val request = Request.Builder().url(ApiEndpoints.SERVER_URL).build()
        val domain = userJID.split("@")[1]

        val listener = object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                webSocket = ws
                connectionStatusCallback?.invoke(ConnectionStatus.Connecting)
                sendXmppOpenStanza(domain)
            }

            override fun onMessage(ws: WebSocket, text: String) {
                // Handled in order on the view model's (main) scope, so that the message list is
                // changed by one thread only.
                scope.launch { handleIncomingMessage(ws, text, domain, connectionStatusCallback) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handleSocketDown(chatViewModel.widgetConfig?.widgetId ?: "" , connectionStatusCallback)
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                // A close from the server is a dropped socket too. It is handled on the scope, after
                // the frames that came before it (a stream error), and only for the current socket,
                // since a close asked for on this side has already let go of it.
                scope.launch { if (ws == webSocket) handleSocketDown(chatViewModel.widgetConfig?.widgetId ?: "", connectionStatusCallback) }
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                connectionStatusCallback?.invoke(ConnectionStatus.Disconnected)
            }
        }

        webSocket = client.newWebSocket(request, listener)
    }

    private fun handleSocketDown(widgetId: String, connectionStatusCallback: ((ConnectionStatus) -> Unit)?) {
        chatViewModel.canShowMsgListShimmer.value = false

        if (chatViewModel.isUserBlocked.value) {
            chatViewModel.showNotification(NotificationType.AccessDenied)
            connectionStatusCallback?.invoke(ConnectionStatus.Disconnected)
        } else {
            val userExists = WidgetStorageManager.isUserExistAlready(chatViewModel.appContext, BoldDeskChatSDK.appToken, BoldDeskChatSDK.email)
            if (!userExists) {
                connectionStatusCallback?.invoke(ConnectionStatus.Disconnected)
            } else {
                isDisconnected = true
                if (allowSilentReconnect) {
                    allowSilentReconnect = false
                    connectionStatusCallback?.invoke(ConnectionStatus.Connecting)
                    reconnect()
                } else {
                    chatViewModel.showNotification(NotificationType.ServerDisconnected)
                    connectionStatusCallback?.invoke(ConnectionStatus.Disconnected)
                }
            }
        }
    }

    private fun sendXmppOpenStanza(domain: String) {
        val openStanza = """
            <open xmlns='urn:ietf:params:xml:ns:xmpp-framing' to='$domain' version='1.0'/>
        """.trimIndent()
        webSocket?.send(openStanza)
    }

    private fun handleIncomingMessage(ws: WebSocket, text: String, domain: String, connectionStatusCallback: ((ConnectionStatus) -> Unit)?) {
        try {
            val factory = DocumentBuilderFactory.newInstance()
            // Incoming stanzas never need entity expansion
            factory.isExpandEntityReferences = false
            val builder = factory.newDocumentBuilder()
            val doc: Document = builder.parse(InputSource(StringReader(text)))
            val root: Element = doc.documentElement

            when (root.tagName) {
                "success" -> handleAuthSuccess(ws, domain, connectionStatusCallback)
                "failure" -> handleAuthFailure(root, connectionStatusCallback)
                "open" -> handleOpenResponse(ws)
                "iq" -> handleIqStanza(ws, root)
                "message" -> onMessageEventHandler(root)
                "stream:error" -> streamErrorHandler(root)
            }
        } catch (e: Exception) {
            ErrorLog.logException(e, true)
        }
    }


    /*
     * Runs the client side of an XMPP session over an OkHttp WebSocket. When the server opens the
     * stream, credentials go out once by SASL PLAIN. On auth success the stream is restarted, a
     * resource is bound, a session is started and message carbons are enabled. The connection is then
     * marked available, and after an earlier disconnect the requester id, type and JID are refreshed
     * from the conversation status API and persisted. A not-authorized failure clears the stored token
     * expiry and triggers a reconnect; the flags below carry state between these callbacks.
     */

    /**
     * Acts only when the failure holds a not-authorized element; any other failure returns without
     * changes. The storage write and the reconnect run in separate launches on different
     * dispatchers, so the reconnect is not ordered after the write.
     */
    private fun handleAuthFailure(root: Element, connectionStatusCallback: ((ConnectionStatus) -> Unit)? = null) {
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
            // Attempt reconnect on the main thread; the new attempt reports to the same callback,
            // since this connection never reached Connected
            scope.launch(Dispatchers.Main) {
                try {
                    reconnect(connectionStatusCallback)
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

        // Mark connection available
        isXMPPServerConnected = true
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
                                    // Check and update rId and rType from API response
                                    // Always update if API returns valid values
                                    info.requestedByUserId?.let { ridInt ->
                                        requesterId = ridInt.toString()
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
                                    info.requesterType?.let { rt ->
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
                        syncMessagesAfterAuth()
                    }
                }
            }
        }
        // The footer is updated once isDisconnected is cleared, so it shows again after a reconnect
        chatViewModel.updateFooterVisibility()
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

    /*
     * Turns incoming XMPP message stanzas, given as DOM elements, into updates of the view model's
     * message list for one conversation thread. The handler first unwraps archive results or forwarded
     * copies to find the inner message. It then sends the stanza down exactly one branch: real-time
     * text, finalising a streamed message, field updates, form permission changes, retraction, edit, a
     * status refresh of a known message, or building and inserting a new Message. Parsing runs on the
     * caller's thread, but every write to chatViewModel.messages is queued on the main dispatcher, so
     * writes happen in launch order and later checks must look the list up again.
     */

    /**
     * Handles one stanza and returns at the first branch that claims it. Failures are caught at
     * the bottom, so the caller never sees an exception.
     */
    private fun onMessageEventHandler(root: Element) {
        try {
            // Error stanzas carry no chat content and are dropped before any parsing.
            if (root.getAttribute("type") == "error") return


            // Archive query replies nest the message as result > forwarded > message, while other
            // relayed copies carry forwarded directly. The result path is tried first, then any
            // forwarded descendant of the root.
            val resultElement = root.getElementsByTagName("result").item(0) as? Element
            var forwardedElement =
                resultElement?.getElementsByTagName("forwarded")?.item(0) as? Element
            if (forwardedElement == null) forwardedElement =
                root.getElementsByTagName("forwarded").item(0) as? Element

            // With no forwarded wrapper the root itself is the message, so msgElement always holds
            // an element from here on.
            val msgElement =
                forwardedElement?.getElementsByTagName("message")?.item(0) as? Element ?: root

            // A live stanza (not an archive result) updates the conversation-list preview before any
            // filtering. Stanzas for other threads, receipts and typing states reach it too.
            if (resultElement == null) chatViewModel.updateConversationListWithLastMessage(msgElement)

            // These flags mark history or relayed copies. Only a live, unwrapped stanza with an
            // rtt child goes to real-time handling; wrapped or delayed copies fall through to
            // normal processing.
            val hasForwarded = forwardedElement != null
            val hasDelay = msgElement?.getElementsByTagName("delay")!!.length > 0
            val hasResult = root.getElementsByTagName("result").length > 0

            val rttTag = msgElement?.getElementsByTagName("rtt")?.item(0) as? Element
            if (!hasForwarded && !hasResult && !hasDelay && rttTag != null) {
                handleRTTStanza(msgElement, rttTag)
                return
            }

            // A stanza is dropped if it has no thread element or if its thread text differs from
            // conversationID.
            val threadId = msgElement.getElementsByTagName("thread").item(0)?.textContent ?: return
            if (threadId != conversationID) return

            // Handle delivery receipt request
            val isReceiptRequested = msgElement.getElementsByTagName("request").length > 0
            // A delivery acknowledgement is handled here, but processing continues, so a stanza
            // carrying both a receipt and chatdata still updates the list.
            val receivedElement = msgElement.getElementsByTagName("received").item(0) as? Element
            if (receivedElement != null) onDeliveryReceiptReceived(receivedElement)

            // Ensures critical message attributes are valid before processing chat updates
            val chatData = msgElement.getElementsByTagName("chatdata").item(0) as? Element ?: return

            // Extracts and validates the "id" attribute from the message element
            val id = msgElement.getAttribute("id") ?: return
            // The DOM getAttribute returns an empty string for a missing attribute, so this check
            // is what rejects stanzas without an id.
            if (id.isEmpty()) return

            // Extracts and normalizes the sender's JID from "from" attribute, removing resource part
            val fromFull = msgElement.getAttribute("from") ?: return
            val from = getBareJidFromJid(fromFull)
            // The sender counts as an agent only when the local part is useragent_ followed by
            // digits only. For example, useragent_12 matches, while useragent_ or useragent_1a
            // does not.
            val isAgent = from.split("@").getOrNull(0)?.matches(Regex("^useragent_\\d+$")) ?: false
            // Direction depends on the sender alone: agent messages are Received, and everything
            // else, including echoes of the customer's own messages, is Sent.
            val msgDirection = if (isAgent) MessageDirection.Received else MessageDirection.Sent

            // Streaming message update
            val streamState = chatData.getAttribute("streamState")
            // streamState 1 finalises a message already shown while streaming. If no message with
            // this id is in the list yet, the stanza falls through and is handled like a new
            // message.
            if (streamState == "1") {
                val existingIndex = chatViewModel.messages.indexOfFirst { it.id == id }
                if (existingIndex != -1) {
                    var existing = chatViewModel.messages[existingIndex]

                    // Apply format from stanza
                    val formatAttr = chatData.getAttribute("format")
                    // A format value that matches no TextFormat entry falls back to None.
                    val textFormat = TextFormat.entries.firstOrNull { it.value == formatAttr }
                        ?: TextFormat.None

                    // Unlike the new-message path, this body is not trimmed and may be null.
                    val body = msgElement.getElementsByTagName("body").item(0)?.textContent

                    // getFilesFromStanza takes and returns the Message. The text, format and
                    // direction copy below is applied on top of its result.
                    existing = getFilesFromStanza(msgElement, existing)

                    // Copy on top of the existing message so its state is preserved
                    existing = existing.copy(
                        text = body,
                        textFormat = textFormat,
                        direction = msgDirection,
                        isStreaming = false
                    )

                    // mod is parsed only when the attribute is non-empty, so a missing mod skips
                    // form handling.
                    val mod: ChatFormsModuleEnum? =
                        chatData.getAttribute("mod").takeIf { it.isNotEmpty() }
                            ?.let { ChatFormsModuleEnum.from(it) }
                    val typeAttr = chatData.getAttribute("type")
                    // An unknown or empty type falls back to Text.
                    val msgType = MessageType.from(typeAttr) ?: MessageType.Text

                    // Form details are rebuilt only when a mod is present and the type is not
                    // FieldValues. Otherwise the stored message just gets the new text.
                    if (mod != null && msgType != MessageType.FieldValues) {

                        // In this branch, archived requires both a result wrapper and an archived
                        // child.
                        val isArchived = root.getElementsByTagName("result").length > 0 &&
                                msgElement.getElementsByTagName("archived").length > 0

                        // AI form details are resolved inside the main-thread coroutine, against a
                        // toList() copy of the messages. They therefore see the list after every
                        // earlier queued write.
                        if (mod == ChatFormsModuleEnum.AI) {
                            scope.launch(Dispatchers.Main) {

                                val formDetails = getFormDetails(
                                    msgElement,
                                    mod,
                                    chatData,
                                    isArchived,
                                    chatViewModel.messages.toList()
                                )

                                // If getFormDetails returns null, a FormDetails holding only mod
                                // is stored, so the message is still tied to its module.
                                val finalUpdated = existing.copy(
                                    formDetails = formDetails
                                        ?: FormDetails(mod = mod),
                                    type = msgType
                                )
                                // Writes by the index captured before queuing. Nothing may insert
                                // or remove items ahead of it between the lookup and this write.
                                chatViewModel.messages[existingIndex] = finalUpdated
                                chatViewModel.triggerScrollToBottom()
                                // Hide the AI agent thinking indicator
                                if (finalUpdated.direction == MessageDirection.Received && chatViewModel.isConvAssignedToAIAgent.value == true) {
                                    chatViewModel.manageAiAgentThinkingIndicator(
                                        false,
                                    )
                                }
                            }
                        } else {
                            // Other modules resolve form details right away on the caller's
                            // thread, without a message snapshot.
                            val formDetails = getFormDetails(msgElement, mod, chatData, isArchived)
                            existing = existing.copy(
                                formDetails = formDetails ?: FormDetails(mod = mod),
                                type = msgType
                            )
                            scope.launch(Dispatchers.Main) {
                                chatViewModel.messages[existingIndex] = existing
                                chatViewModel.triggerScrollToBottom()
                            }
                        }


                    } else {
                        // Plain streaming completions only replace the stored item and scroll.
                        scope.launch(Dispatchers.Main) {
                            chatViewModel.messages[existingIndex] = existing
                            chatViewModel.triggerScrollToBottom()
                        }
                    }


                    // For received messages, stop the typing indicator and play the notification sound.
                    if (existing.direction == MessageDirection.Received) {
                        val widgetConfig = chatViewModel.widgetConfig

                        // This block runs at once on the caller's thread. The typing indicator,
                        // sound and seen update may therefore fire before the queued list write
                        // has been applied.
                        chatViewModel.manageAgentTypingIndicator(false, true)

                        // Play notification sound
                        if (widgetConfig != null && chatViewModel.muteStatusFromStorage != true && widgetConfig.notificationAudioURL.isNotEmpty()) {
                            playSound(
                                chatViewModel.appContext,
                                widgetConfig.notificationAudioURL
                            )
                        }
                        // Update seen status
                        updateDeliverySeenStatus(existing)
                    }
                    // Clearing streaming context
                    chatViewModel.clearStreamingContext(id)
                    // Returning keeps a finalised stream from also being appended as a new message
                    // further down.
                    return
                }
            }
            // Message Type processing
            // Extracts message type and handles field update and form stanzas
            val typeAttr = chatData.getAttribute("type")
            // Read again here because the streaming branch is skipped when no matching message
            // exists.
            val msgType = MessageType.from(typeAttr) ?: MessageType.Text


            // Field-update stanzas only change form fields and never create a list item. Without a
            // fieldvalues child they are dropped.
            if (msgType == MessageType.FieldUpdate) {
                val fieldValuesElement =
                    msgElement.getElementsByTagName("fieldvalues").item(0) as? Element ?: return
                handleFieldUpdateStanza(fieldValuesElement)
                return
            }

            // A form stanza with cansendmessage only toggles whether the customer may send
            // messages. A form stanza without that attribute continues as a normal message.
            if (msgType == MessageType.Form) {
                val canSendMessageAttr = chatData.getAttribute("cansendmessage")
                if (!canSendMessageAttr.isNullOrEmpty()) {
                    scope.launch(Dispatchers.Main) {
                        applyCanSendMessage(canSendMessageAttr)
                    }
                    return
                }
            }

            // Determines if the message is archived and extracts delivery status if present
            val isArchived = resultElement != null &&
                    msgElement.getElementsByTagName("archived").length > 0
            // Marks replies to the archive query whose id is unsync-message. Such messages are
            // later appended at the bottom like live ones instead of being prepended as history.
            var isUnsyncMessage = false
            var deliveryStatus: DeliveryStatus? = null

            var messageStatus: DeliveryStatus? = null
            // deliveryStatus is set only inside this branch, so it stays null for every
            // live stanza.
            if (isArchived) {
                isUnsyncMessage =
                    resultElement?.getAttribute("queryid") == "unsync-message" // Check query ID for unsync message
                val messageStatusElement =
                    resultElement?.getElementsByTagName("message_status")?.item(0) as? Element
                val status = messageStatusElement?.getAttribute("status")
                if (status != null) {
                    messageStatus = DeliveryStatus.from(status) // Parse delivery status
                    // Customer messages report Sent whatever status the archive holds. Agent
                    // messages keep the parsed status, with ToSent used when parsing yields null.
                    deliveryStatus =
                        if (!isAgent)
                            DeliveryStatus.Sent
                        else
                            messageStatus ?: DeliveryStatus.ToSent
                }
            }

            // Check for message deletion
            if (msgElement.getElementsByTagName("retract").length > 0) {
                if (isArchived) {
                    return// Skip archived messages
                }
                val retractElement = msgElement.getElementsByTagName("retract")
                    .item(0) as? org.w3c.dom.Element
                val retractedId = retractElement?.getAttribute("id")

                // The retraction is applied only when the retracted id is already in the list.
                // Otherwise the stanza continues and may be stored as an ordinary message.
                if (!retractedId.isNullOrEmpty()) {
                    val index = chatViewModel.messages.indexOfFirst { it.id == retractedId }
                    if (index != -1) {
                        // Body sent along with the retraction
                        val agentDeleteMsgBody =
                            msgElement.getElementsByTagName("body")?.item(0)?.textContent
                        handleRetractedMessage(retractedId, agentDeleteMsgBody)
                        return // Exit since this is a retract action
                    }
                }
            }

            val isReplaceMessage = msgElement.getElementsByTagName("replace").length > 0
            if (isReplaceMessage) {
                val replaceElement = msgElement.getElementsByTagName("replace")
                    .item(0) as? Element
                val replaceMessageId = replaceElement?.getAttribute("id")
                if (!replaceMessageId.isNullOrEmpty()) {
                    val msgIndex = chatViewModel.messages.indexOfFirst { it.id == replaceMessageId }
                    if (msgIndex != -1) {
                        // Body of the edited message
                        val agentEditMsgBody = msgElement.getElementsByTagName("body")?.item(0)
                        var replaceMessage = chatViewModel.messages[msgIndex]
                        // The edited copy is forced to HTML and flagged isReplaced, ignoring
                        // the stanza's format attribute. An edit for an unknown id falls through
                        // like a retraction does.
                        replaceMessage = replaceMessage.copy(
                            text = agentEditMsgBody?.textContent,
                            textFormat = TextFormat.HTML,
                            isReplaced = true
                        )
                        replaceMessage = getFilesFromStanza(msgElement, replaceMessage)
                        // handleReplaceMessages gets both the original id and the rebuilt message
                        // with its files attached.
                        handleReplaceMessages(replaceMessageId, replaceMessage)
                        return // Exit since this is a edit action
                    }
                }
            }

            // Check if message already exists and update its delivery status
            val index = chatViewModel.messages.indexOfFirst { it.id == id }
            // A message already in the list is never added again. Only its delivery status may
            // change, and the stanza ends here either way.
            if (index != -1) {
                val localMessage = chatViewModel.messages[index]

                // Archived echoes of customer messages always resolve to Sent. For example, a
                // stored customer message in ToSent becomes Sent, while one already Sent is left
                // alone.
                if (isArchived && localMessage.userType == UserType.Customer && localMessage.deliveryStatus != deliveryStatus) {
                    scope.launch(Dispatchers.Main) {
                        chatViewModel.messages[index] =
                            localMessage.copy(deliveryStatus = deliveryStatus ?: DeliveryStatus.Sent)
                    }

                } else if (localMessage.isReceiptRequested && !isArchived) {
                    // Live stanzas never set deliveryStatus, so the status here always
                    // becomes Sent. A seen update is sent back only when the stored message is an
                    // agent's.
                    scope.launch(Dispatchers.Main) {
                        chatViewModel.messages[index] =
                            localMessage.copy(deliveryStatus = deliveryStatus ?: DeliveryStatus.Sent);
                        if (chatViewModel.messages[index].userType == UserType.Agent)
                            updateDeliverySeenStatus(chatViewModel.messages[index]);
                    } // Update message status
                }
                return
            }

            // Message data extraction and parsing
            // Retrieves the timestamp from forwarded or regular delay elements
            val forwardedDelayElement =
                resultElement?.getElementsByTagName("forwarded")?.item(0) as? Element
            // The timestamp comes from the first delay found: inside the result's forwarded
            // wrapper, then anywhere under result, then anywhere under the root, which covers live
            // delayed stanzas.
            val delayElement = forwardedDelayElement?.getElementsByTagName("delay")?.item(0)
                ?: resultElement?.getElementsByTagName("delay")?.item(0)
                ?: root.getElementsByTagName("delay").item(0)
            val delayElementObj = delayElement as? Element
            var timestamp = delayElementObj?.getAttribute("stamp")

            if (timestamp.isNullOrEmpty()) timestamp =
                Instant.now().toString() // Default to current time if timestamp is missing

            // Converts the message time to a readable format
            val chatTime = getChatMessageTime(
                chatViewModel.localizedContext,
                timestamp,
                chatViewModel.sdkLanguage.value
            )

            // Extracts archive ID from the "archived" element if present
            val archivedElement = msgElement.getElementsByTagName("archived").item(0) as? Element
            // archiveId keeps the server archive id, which is separate from the message id used
            // for lookups.
            val archiveId = archivedElement?.getAttribute("id")

            // Determines user type (agent or customer) based on sender's JID
            val userType = if (isAgent) UserType.Agent else UserType.Customer

            // Extracts and cleans up the message body
            val body = msgElement.getElementsByTagName("body").item(0)?.textContent?.trim() ?: ""

            // Extracts text format from chat data
            val formatAttr = chatData.getAttribute("format")
            val textFormat = TextFormat.entries.firstOrNull { it.value == formatAttr }
                ?: TextFormat.None

            // Extract agent ID from the agentId or caid attribute
            val msgAgentId: Int? = (
                    chatData.getAttribute("agentId")?.toIntOrNull()
                        ?: chatData.getAttribute("caid")?.toIntOrNull()
                    )

            // Parse message type and update chat state and delivery status
            var chatState: ChatStates? = null

            // Only ChatStates stanzas get a chat state. Their delivery status is fixed by sender
            // and overrides any archived status: Sent for customers, Delivered for agents.
            when (msgType) {
                MessageType.ChatStates -> {
                    chatState = ChatStates.from(
                        (msgElement.getElementsByTagName("chatstates")
                            .item(0) as? Element)?.getAttribute("state")
                    )
                    deliveryStatus =
                        if (userType == UserType.Customer) DeliveryStatus.Sent else DeliveryStatus.Delivered
                }

                else -> chatState
            }

            // Extract form details for forms
            var formDetails: FormDetails? = null
            var fieldValueDetails: FieldValueDetails? = null

            val mod = ChatFormsModuleEnum.from(chatData.getAttribute("mod"))

            // Forms get FormDetails, while FieldValues messages get FieldValueDetails, whose text
            // then replaces the body. History is treated as archived only when it did not come
            // from the unsync query.
            if (mod != null) {
                if (msgType != MessageType.FieldValues) {
                    formDetails =
                        getFormDetails(msgElement, mod, chatData, (isArchived && !isUnsyncMessage))
                } else {
                    fieldValueDetails = getFieldValue(msgElement, chatData, mod)
                }
            }

            // Construct the new message object with all parsed attributes
            var updatedMessage = Message(
                conversationId = conversationID,
                from = from,
                id = id,
                text = if (fieldValueDetails != null) convertFieldValuesToText(
                    chatViewModel.appContext,
                    fieldValueDetails!!
                ) else body,

                textFormat = textFormat,
                userType = userType,
                type = msgType,
                isArchived = isArchived,
                time = timestamp,
                chatState = chatState,
                deliveryStatus = deliveryStatus ?: DeliveryStatus.ToSent,
                isReceiptRequested = isReceiptRequested,
                direction = msgDirection,
                isReplaced = isReplaceMessage,
                formDetails = formDetails,
                fieldValueDetails = fieldValueDetails,
                timeLabel = chatTime,
                archiveId = archiveId,
                isUnsyncMessage = isUnsyncMessage,
            )

            // agentId is set only when one of the attributes parses as an integer. For example,
            // agentId missing and caid 7 gives 7, and non-numeric values in both leave it unset.
            msgAgentId?.let {
                updatedMessage.agentId = it
            }

            // Attachments are merged after construction, so they are included in every later copy
            // of updatedMessage.
            updatedMessage = getFilesFromStanza(msgElement, updatedMessage)

            // Chat-state messages always go to the view model. Transient states end here, and any
            // other state goes on to be stored as a list item.
            if (updatedMessage.type == MessageType.ChatStates && updatedMessage.chatState != null) {
                chatViewModel.handleChatStateMessages(updatedMessage)

                // Filtered cases: if this message should not be processed further, then return
                when (updatedMessage.chatState) {
                    ChatStates.Thinking,
                    ChatStates.Composing,
                    ChatStates.TypingStopped,
                    ChatStates.ClearChatSession,
                    ChatStates.StartMessaging -> return
                    else -> {}
                }

            }

            // Assignee changes are shown once per id, only when display is not 1, and never go
            // through the generic append below. A missing fieldvalues child makes this cast throw,
            // which the outer catch logs.
            if (updatedMessage.type?.value == MessageType.AssigneeFieldUpdate.value) {

                val fieldValuesElement =
                    msgElement.getElementsByTagName("fieldvalues").item(0) as Element
                val isAlreadyListed =
                    chatViewModel.messages.any { it.id == updatedMessage.id }
                val isHiddenMessage = chatData.getAttribute("display")
                if (!isAlreadyListed && isHiddenMessage != "1")
                    scope.launch(Dispatchers.Main) {
                        applyAssigneeChange(
                            updatedMessage,
                            fieldValuesElement,
                            chatData
                        )
                    }//Updated UI for assignee field update.

                return
            }

            // The final insert runs on the main thread and checks the id again. An earlier queued
            // coroutine may have added the same message since the lookup above.
            scope.launch(Dispatchers.Main) {
                val isMessageExists =
                    chatViewModel.messages.any { it.id == updatedMessage.id }

                if (isMessageExists) {
                    // A duplicate only triggers a seen update, and only when it asked for a
                    // receipt.
                    if (updatedMessage.isReceiptRequested) updateDeliverySeenStatus(
                        updatedMessage
                    )
                    return@launch
                }

                // For AI form messages, resolve form details against the current messages
                if (mod == ChatFormsModuleEnum.AI && msgType != MessageType.FieldValues) {
                    // AI form details depend on the current list, so they are built here rather
                    // than while parsing.
                    val currentMessages = chatViewModel.messages.toList()

                    val aiFormDetails = getFormDetails(
                        msgElement,
                        mod,
                        chatData,
                        (isArchived && !isUnsyncMessage),
                        currentMessages
                    )

                    updatedMessage = updatedMessage.copy(formDetails = aiFormDetails)

                    // Hide the AI agent thinking indicator
                    if (chatViewModel.isConvAssignedToAIAgent.value == true && aiFormDetails?.mod == ChatFormsModuleEnum.AI) {
                        chatViewModel.manageAiAgentThinkingIndicator(
                            false,
                        )
                    }
                }


                // Handle field values case
                if (msgType == MessageType.FieldValues && fieldValueDetails != null) {
                    // Queued as a further main-thread coroutine, so field values are applied after
                    // this coroutine has finished adding the message.
                    scope.launch(Dispatchers.Main) {
                        applyFormDetailsUpdate(fieldValueDetails)
                    }
                }

                // Add archived or new message
                if (updatedMessage.isArchived == true && !updatedMessage.isUnsyncMessage) {
                    // Archived history is prepended at index 0 and hides the list shimmer. Live
                    // and unsync messages are appended, and only non-agent ones scroll here; agent
                    // messages scroll later, once agent info is attached.
                    chatViewModel.canShowMsgListShimmer.value = false
                    chatViewModel.messages.add(0, updatedMessage)
                } else {
                    chatViewModel.manageAIMessages()
                    chatViewModel.messages.add(updatedMessage)
                    if (updatedMessage.userType != UserType.Agent) {
                        chatViewModel.triggerScrollToBottom()
                    }
                }

                if (updatedMessage.direction == MessageDirection.Received) {
                    // Without a widget configuration, a received message gets no agent info, sound
                    // or seen update.
                    val widgetConfig = chatViewModel.widgetConfig ?: return@launch

                    if (updatedMessage.isArchived != true && updatedMessage.type == MessageType.Text) {
                        // Only live text messages update the last agent id. A missing agent id
                        // stores null and clears it.
                        if (msgAgentId != null && msgAgentId == 5) {
                            // Agent id 5 is not recorded as the last message agent
                        } else {
                            chatViewModel.lastMsgAgentId.value = msgAgentId
                        }
                    }

                    // Agent info is fetched for every received message that has an agent id. It
                    // becomes lastMsgAgentInfo only when it belongs to the last recorded agent.
                    updatedMessage.agentId?.let { agentId ->
                        val agentInfo = chatViewModel.getAgentInfo(agentId)
                        if (agentInfo.id == chatViewModel.lastMsgAgentId.value) {
                            chatViewModel.lastMsgAgentInfo.value = agentInfo
                        }

                        // The message is looked up again by id because it may have been inserted
                        // at either end of the list.
                        val index =
                            chatViewModel.messages.indexOfFirst { it.id == updatedMessage.id }
                        if (index != -1) {
                            val updatedItem =
                                chatViewModel.messages[index].copy(agentInfo = agentInfo)
                            chatViewModel.messages[index] = updatedItem
                            if (chatViewModel.messages[index].isArchived != true) {
                                chatViewModel.triggerScrollToBottom()
                            }
                        }
                    }

                    // Play notification sound
                    if ((updatedMessage.isArchived == false || updatedMessage.isUnsyncMessage) && updatedMessage.type == MessageType.Text) {
                        // Reached only for live or unsync text. The typing indicator is cleared
                        // even when muted; the sound also needs a configured sound URL and
                        // the SDK screen to be visible.
                        chatViewModel.manageAgentTypingIndicator(false, true)
                        if (chatViewModel.muteStatusFromStorage != true && widgetConfig.notificationAudioURL.isNotEmpty() && BoldDeskChatSDK.currentScreenState.isSDKVisible) {
                            playSound(
                                chatViewModel.appContext,
                                widgetConfig.notificationAudioURL
                            )
                        }
                    }

                    // Update delivery status
                    updateDeliverySeenStatus(updatedMessage)
                }
            }

        } catch (e: Exception) {
            // Failed casts and other parsing exceptions are logged and swallowed, so one malformed
            // stanza does not stop later ones.
            ErrorLog.logException(e, true)
        }
    }

    /*
     * Builds XMPP stanzas as XML strings and sends them over an OkHttp WebSocket for a ChatViewModel,
     * which supplies the recipient JID and receives loading-state updates. Chat messages, chat states,
     * archive queries and form field values all read the shared userJID, conversationID and
     * requesterId fields, which stamp each stanza with sender, thread and requester. Every send goes
     * through the nullable webSocket, so nothing is sent while it is null, including after reset or
     * disconnect clear it. Incoming IQ stanzas are answered for pings, and an archive "fin" marker
     * ends history loading. User text placed in form-value stanzas and chat bodies passes through the
     * escape helpers.
     */

    /**
     * A "fin" element ends a message archive query, so delivery and seen updates run and both
     * loading flags are cleared. This happens on the Main dispatcher because it writes view model
     * values.
     */
    private fun handleIqStanza(webSocket: WebSocket, rootNode: Element) {
        val finElements = rootNode.getElementsByTagName("fin")
        if (finElements.length > 0) {
            scope.launch(Dispatchers.Main) {
                bulkSendDeliveryStatus()
                updateSeenStatus()
                chatViewModel.isLoadingHistory.value = false
                chatViewModel.canShowMsgListShimmer.value = false
            }
        }
        val pingNodes = rootNode.getElementsByTagName("ping")
        if (pingNodes.length > 0) {
            val iqId = rootNode.getAttribute("id")
            val from = rootNode.getAttribute("from")
            val to = rootNode.getAttribute("to")
            // The pong reuses the ping's id and swaps from and to so the reply returns to the
            // sender; for from='a' to='b' it sends from='b' to='a'.
            val pongResponse = """
                <iq type='result' from='${to}' to='${from}' id='${iqId}' xmlns='jabber:client'/>
            """.trimIndent()
            webSocket.send(pongResponse);
        }
    }


    /**
     * Sends a chat state stanza.
     */
    fun sendChatStateStanza(chatStates: ChatStates) {
        val toJID = chatViewModel.widgetConfig?.toJid;
        // Returns without sending when no recipient is configured, so no state goes out before
        // widgetConfig carries a toJid.
        if (toJID.isNullOrEmpty()) return
        val msgId = UUID.randomUUID().toString()

        // The no-store hint keeps this transient state out of the archive, and chatdata tags it
        // with the ChatStates message type.
        val chatStateStanza = """
        <message id="${msgId}" to="${toJID}" from="${userJID}" type="chat">
            <no-store xmlns="urn:xmpp:hints"/>
            <thread>${conversationID}</thread>
            <chatstates xmlns="http://jabber.org/protocol/chatstates" state="${chatStates.value}"/>
            <chatdata xmlns="https://helpdesk.example/chat-data" type="${MessageType.ChatStates.value}" requesterId="$requesterId"/>
        </message>
    """.trimIndent()

        webSocket?.send(chatStateStanza)
    }


    fun reconnect(connectionStatusCallback: ((ConnectionStatus) -> Unit)? = null) {
        // reset must run first so the old socket is closed and isAuthSent is false before connect
        // begins a new sequence.
        reset();
        connect(connectionStatusCallback = connectionStatusCallback);
    }

    private fun reset() {
        // Full clean reset to start a fresh connection sequence.
        webSocket?.close(1000, null)

        webSocket = null
        isAuthSent = false // Reset auth status
    }

    fun disconnect() {
        try {
            webSocket?.close(1000, "User initiated disconnect")
        } catch (_: Exception) {
        } finally {
            // Runs even if close throws, so every connection flag always ends cleared.
            webSocket = null
            isAuthSent = false
            isXMPPServerConnected = false
            isDisconnected = false
            allowSilentReconnect = false
        }
    }

    fun retryConnection() {
        // Only acts when isDisconnected is true; the user sees the Reconnecting notice before the
        // new attempt starts.
        if (isDisconnected) {
            chatViewModel.showNotification(NotificationType.Reconnecting);
            reconnect();
        }
    }

    /**
     * Send pagination request to fetch earlier messages.
     */
    fun getArchivedMessages(msgArchiveId: String = "", max: Int = 20) {
        val iqId = UUID.randomUUID().toString()

        // An empty before asks for the last page of the thread's archive; with an archive id, max
        // 20 asks for up to 20 messages preceding that id.
        val iq = """
        <iq id="$iqId:sendIQ" type="set" xmlns="jabber:client">
            <query xmlns="urn:xmpp:mam:2">
                <x type="submit" xmlns="jabber:x:data">
                    <field type="hidden" var="FORM_TYPE">
                        <value>urn:xmpp:mam:2</value>
                    </field>
                    <field var="thread">
                        <value>${conversationID}</value>
                    </field>
                </x>
                <set xmlns="http://jabber.org/protocol/rsm">
                    <max>$max</max>
                    <before>$msgArchiveId</before>
                </set>
                <flip-page/>
            </query>
        </iq>
    """.trimIndent()

        webSocket?.send(iq)
    }

    private fun buildPlainAuth(jid: String, pwd: String): String {
        // Keeps only the part before '@'; "alice@host/res" gives "alice".
        val user = jid.split("@").get(0);
        // SASL PLAIN layout with an empty authorization id: NUL, user, NUL, password. NO_WRAP
        // keeps the Base64 output on one line.
        val authString = "\u0000$user\u0000$pwd"
        return Base64.encodeToString(authString.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    /**
     * Builds the message stanza and sends it through websocket.
     */
    fun sendMessage(message: String, id: String) {
        // Both stanzas below carry the same id; the first is a copy addressed to the user's own
        // JID wrapping the same message.
        val toJID = chatViewModel.widgetConfig?.toJid;
        if (toJID.isNullOrEmpty()) return

        // Wrap the regular messageStanza inside a <forwarded> message
        val forwardedMessage = """
        <message from="$userJID" to="$userJID" type="chat" xmlns="jabber:client">
            <forwarded xmlns="urn:xmpp:forward:0">
                <message from="$userJID" id="$id" to="$toJID" type="chat" xmlns="jabber:client">
                    <body>${escapeXmlText(message)}</body>
                    <thread>${conversationID}</thread>
                    <chatdata xmlns="https://helpdesk.example/chat-data" format="${TextFormat.None.value}" type="${MessageType.Text.value}" requesterId="${requesterId}" />
                    <request xmlns="urn:xmpp:receipts"/>
                    <store xmlns="urn:xmpp:hints"/>
                </message>
            </forwarded>
        </message>
""".trimIndent()

        // Create the regular message stanza
        val messageStanza = """
        <message from="${userJID}" id="${id}" to="${toJID}" type="chat" xmlns="jabber:client">
            <body>${escapeXmlText(message)}</body>
            <thread>${conversationID}</thread>
            <chatdata xmlns="https://helpdesk.example/chat-data" format="${TextFormat.None.value}" type="${MessageType.Text.value}" requesterId="${requesterId}" />
            <request xmlns="urn:xmpp:receipts"/>
            <store xmlns="urn:xmpp:hints"/>
        </message>
    """.trimIndent();

        // Send both the forwarded message and the regular message
        sendMessageStanzas(id, forwardedMessage, messageStanza)  // forwarded first, regular next
    }

    /**
     * Sends the stanzas of message [id] on the signed-in socket. Without one they cannot go out, so
     * the message is marked not sent and shows its retry control instead of waiting for ever.
     */
    private fun sendMessageStanzas(id: String?, vararg stanzas: String) {
        val ws = webSocket?.takeIf { isXMPPServerConnected && !isDisconnected }
        if (ws != null && stanzas.all { ws.send(it) }) return
        val index = chatViewModel.messages.indexOfFirst { it.id == id }
        if (index != -1) chatViewModel.messages[index] = chatViewModel.messages[index].copy(deliveryStatus = DeliveryStatus.NotSent)
    }

    fun sendStickyButtonValueStanza(message: Message, isCarbonCopy: Boolean = false): String {
        // Returns "" when widgetConfig or its toJid is null, which forwardStickyButtonValueStanza
        // treats as a signal to stop.
        val toJID: String =   chatViewModel.widgetConfig?.toJid ?: return "";
        val label = message.text ?: ""
        val value = message.actionButtonValue ?: ""

        // Optional attribute, added only when provided
        val acttypePart = message.actionButtonType?.let { " acttype='${it.value}'" } ?: ""

        // The value element appears only for a non-empty value; label "Yes" with value "1" gives
        // <value label='Yes'>1</value>, otherwise the field is empty.
        val stanza = """
        <message xmlns='jabber:client' from='${userJID}' to='${toJID}' id='${message.id}' type='chat'>
            <fieldvalues xmlns='https://helpdesk.example/field-values'>
                <field ismasked='false' type='string'>
                    ${if (value.isNotEmpty()) "<value label='${escapeXmlAttr(label)}'>${escapeXmlText(value)}</value>" else ""}
                </field>
            </fieldvalues>
            <thread>${escapeXmlText(conversationID)}</thread>
            <chatdata xmlns='https://helpdesk.example/chat-data'${acttypePart}
                mod='${ChatFormsModuleEnum.General.value}'
                type='${MessageType.FieldValues.value}'
                requesterId='${escapeXmlAttr(requesterId)}'/>
            <request xmlns='urn:xmpp:receipts'></request>
            <store xmlns='urn:xmpp:hints'/>
        </message>
        """.trimIndent()

        // With isCarbonCopy true the stanza is only built and returned, letting the caller wrap it
        // without a second direct send.
        if (!isCarbonCopy) {
            sendMessageStanzas(message.id, stanza)
        }
        return stanza;
    }

    fun forwardStickyButtonValueStanza(message: Message) {
        val originalStanza = sendStickyButtonValueStanza(message, isCarbonCopy = true);
        if (originalStanza.isBlank()) return;

        // Embeds the full stanza unchanged inside a forwarded element addressed to the user's own
        // JID.
        val forwardedStanza = """
        <message from='${userJID}' to='${userJID}' type='chat'>
            <forwarded xmlns='urn:xmpp:forward:0'>
                $originalStanza
            </forwarded>
        </message>
    """.trimIndent()

        sendMessageStanzas(message.id, forwardedStanza);
    }



    /**
     * "&" is replaced first so entities made by later replacements are not escaped again: "a<b"
     * becomes "a&lt;b", not "a&amp;lt;b". Null gives "".
     */
    private fun escapeXmlAttr(s: String?): String = s?.replace("&", "&amp;")
        ?.replace("'", "&apos;")
        ?.replace("\"", "&quot;")
        ?.replace("<", "&lt;")
        ?.replace(">", "&gt;")
        ?: ""

    /**
     * Unlike escapeXmlAttr, quotes stay as they are, which is valid inside element content.
     */
    fun escapeXmlText(s: String?): String = s?.replace("&", "&amp;")
        ?.replace("<", "&lt;")
        ?.replace(">", "&gt;")
        ?: ""

    /**
     * Drops the resource after the first "/": "a@b/res" gives "a@b"; a JID without "/" is returned
     * whole.
     */
    fun getBareJidFromJid(fullJid: String): String = fullJid.split("/").get(0)

    /*
     * Builds XMPP chat stanzas as text, sends them over an OkHttp WebSocket, and reads attachment and
     * stream-error data from parsed incoming stanzas. Each send method gets the recipient JID from
     * chatViewModel.widgetConfig and stamps the stanza with userJID and conversationID. Incoming attachments become IFile
     * objects, and inline img references in the text are rewritten to download URLs. Receipts flow
     * from bulkSendDeliveryStatus into one combined delivered receipt, followed by a seen receipt for
     * each message while the chat screen is open.
     */

    fun sendFileStanza(
        fileName: String,
        fileSize: Long,
        mediaType: String,
        fileToken: String,
        messageType: MessageType,
        disposition: String,
        messageId: String,
        cid: String
    ) {
        val toJID = chatViewModel.widgetConfig?.toJid
        // With no recipient JID configured, neither the forwarded copy nor the original stanza is
        // sent.
        if (toJID.isNullOrEmpty()) return

        // Only the file metadata values pass through sendFileStanzaXmlEscape; the JIDs, message id, thread and
        // requesterId are interpolated as they are.
        val attachmentMessageBody =
            """
        <message from="${userJID}" id="${messageId}" to="${toJID}" type="chat" xmlns="jabber:client">
            <attachments xmlns="https://www.bolddesk.com/attachments">
                <file disposition="${sendFileStanzaXmlEscape(disposition)}" xmlns="https://www.bolddesk.com/attachments">
                    <media-type>${sendFileStanzaXmlEscape(mediaType)}</media-type>
                    <name>${sendFileStanzaXmlEscape(fileName)}</name>
                    <size>${fileSize}</size>
                    <source-id>${sendFileStanzaXmlEscape(cid)}</source-id>
                    <target>${sendFileStanzaXmlEscape(fileToken)}</target>
                </file>
            </attachments>
            <store xmlns="urn:xmpp:hints"/>
            <thread>${conversationID}</thread>
            <chatdata type="${messageType.value}" xmlns="https://www.bolddesk.com/chat-data" requesterId="${requesterId}"/>
            <request xmlns="urn:xmpp:receipts"/>
        </message>
    """.trimIndent()

        // Embeds the complete attachment stanza inside a forwarded element addressed from and to
        // the user's own JID; this copy is sent before the stanza to the recipient.
        val attachmentForwardedMessageBody =
            """
        <message from="${userJID}" to="${userJID}" type="chat" xmlns="jabber:client">
            <forwarded xmlns="urn:xmpp:forward:0">
                $attachmentMessageBody
            </forwarded>
        </message>
    """.trimIndent()

        // Send forwarded stanza to ourselves, then the actual stanza to the recipient
        sendMessageStanzas(messageId, attachmentForwardedMessageBody, attachmentMessageBody)
    }

    /**
     * Mutates and returns the same message instance. Only the first attachments element is read,
     * and without one the message ends with an empty iFiles list.
     */
    private fun getFilesFromStanza(root: Element, message: Message): Message {
        val allAttachments = mutableListOf<IFile>()
        message.IFiles = ArrayList()

        // Attachments processing
        (root.getElementsByTagName("attachments").item(0) as? Element)?.let { attachmentsElement ->
            val filesNode = attachmentsElement.getElementsByTagName("file")
            for (i in 0 until filesNode.length) {
                val fileElement = filesNode.item(i) as? Element ?: continue
                // Missing child elements fall back to an empty string, and a missing or
                // non-numeric size becomes 0.
                val fileDisposition = fileElement.getAttribute("disposition") ?: ""
                val fileMediaType = fileElement.getElementsByTagName("media-type")
                    .item(0)?.textContent ?: ""
                val fileName = fileElement.getElementsByTagName("name")
                    .item(0)?.textContent ?: ""
                val fileSize = fileElement.getElementsByTagName("size")
                    .item(0)?.textContent?.toLongOrNull() ?: 0L
                // The "cid:" prefix is stripped so cID holds the bare id; the img matching below
                // adds the prefix back when comparing.
                val fileCid = fileElement.getElementsByTagName("source-id")
                    .item(0)?.textContent?.removePrefix("cid:") ?: ""
                val fileTarget = fileElement.getElementsByTagName("target")
                    .item(0)?.textContent ?: ""

                // Construct file URL
                val fileUrl = if (fileTarget.isNotEmpty()) {
                    // For example, a target of t1 with disposition inline gives api +
                    // "attachment/inline/t1". Any other disposition, including an empty one, gives
                    // "attachment/download/t1". An empty target leaves the URL empty.
                    chatViewModel.widgetConfig?.api +
                            "attachment/" +
                            (if (fileDisposition == "inline") "inline" else "download") +
                            "/$fileTarget"
                } else ""

                // Set the cid for the file
                val file = IFile(
                    fileUrl,
                    fileSize,
                    fileName,
                    fileMediaType,
                    fileDisposition
                )
                file.cID = fileCid

                allAttachments.add(file)
            }

            // Replace img tags in messageText with corresponding URLs and add name attribute
            val imgRegex = "<img[^>]+src=['\"]([^'\"]+)['\"][^>]*>".toRegex()
            message.text?.let { text ->
                imgRegex.findAll(text).forEach { match ->
                    val cidInMessage = match.groups[1]?.value
                    cidInMessage?.let { cid ->
                        allAttachments.find { "cid:${it.cID}" == cid }?.let { fileObj ->
                            val imgTag = match.value
                            val newImgTag = imgTag
                                .replace("cid:${fileObj.cID}", fileObj.url, ignoreCase = false)
                                .replace(">", " name=\"${fileObj.name}\">", ignoreCase = false)
                            // Replaces every occurrence of this exact tag text in the message, not
                            // only the matched position.
                            message.text = message.text!!.replace(
                                imgTag,
                                newImgTag,
                                ignoreCase = false
                            )
                            // Removing the file keeps an inline image out of iFiles. A later img
                            // with the same cid then finds no file and is left unchanged.
                            allAttachments.remove(fileObj)
                        }
                    }
                }
            }
        }

        // Assign the remaining files to message's iFiles list
        message.IFiles = allAttachments

        return message
    }

    /**
     * Marks the user as blocked and the chat inactive, which hides the message box, when a stream
     * error reports the Blocked or Deleted close reason.
     */
    private fun streamErrorHandler(root: Element) {
        val hasConflict = root.getElementsByTagName("conflict").length > 0
        val errorText = root.getElementsByTagName("text").item(0)?.textContent?.trim()

        // Both a conflict element and non-blank text are required; a conflict with other text
        // changes nothing.
        if (hasConflict && !errorText.isNullOrEmpty()) {
            if (errorText == CloseChatSessionsReasonEnum.Blocked.value ||
                errorText == CloseChatSessionsReasonEnum.Deleted.value
            ) {
                chatViewModel.isUserBlocked.value = true
                chatViewModel.isActive.value = false
                chatViewModel.updateFooterVisibility()
            }
        }
    }

    /**
     * ids can be a single id or a comma-joined list. cID, when given, replaces conversationID as
     * the thread.
     */
    fun sendDeliveredStatus(ids: String?, cID: String? = null) {
        val toJid = chatViewModel.widgetConfig?.toJid ?: return

        // Each receipt stanza gets a fresh random id that is independent of the acknowledged
        // message ids.
        val messageId = UUID.randomUUID()

        // Build the message body
        val messageBody =
            """
        <message id="${messageId}" to="${toJid}" from="${userJID}" type="chat">
            <received xmlns="urn:xmpp:receipts" ids="${ids}" status="${DeliveryStatus.Delivered.value}" caid="${ChatAppID.ChatWidget.value}" />
            <thread>${cID ?: conversationID}</thread>
        </message>
    """.trimIndent()

        webSocket?.send(messageBody)
    }

    private fun sendSeenStatus(ids: String) {
        // Checked here as well as by the caller, so a seen receipt is never sent while the chat
        // screen is inactive.
        val isChatOpen = BoldDeskChatSDK.currentScreenState.isChatScreenActive
        if (!isChatOpen) return

        val toJid = chatViewModel.widgetConfig?.toJid ?: return

        // Generate a unique message id
        val messageId = UUID.randomUUID()

        // Build the message body
        val messageBody = """
        <message id="${messageId}" to="${toJid}" from="${userJID}" type="chat">
            <received xmlns="urn:xmpp:receipts" ids="${ids}" status="${DeliveryStatus.Seen.value}" caid="${ChatAppID.ChatWidget.value}" />
            <thread>${conversationID}</thread>
        </message>
    """.trimIndent()

        webSocket?.send(messageBody)
    }

    private fun bulkSendDeliveryStatus() {
        // Gather undelivered messages
        val undeliveredMsgs = chatViewModel.messages.filter {
            // Selects agent messages that requested a receipt and are neither Delivered nor Seen
            // yet.
            it.userType == UserType.Agent && it.isReceiptRequested == true &&
                    it.deliveryStatus != DeliveryStatus.Delivered &&
                    it.deliveryStatus != DeliveryStatus.Seen
        }

        if (undeliveredMsgs.isEmpty()) return

        // Get all IDs
        val messageIds = undeliveredMsgs
            .mapNotNull { it.id }
            .filter { it.isNotEmpty() }

        // Messages with a null or empty id are skipped; if none remain, no receipt is sent.
        if (messageIds.isEmpty()) return

        // For example, ids a and b become "a,b" and are acknowledged in one delivered stanza.
        val idsString = messageIds.joinToString(",")

        // Send XMPP receipt for Delivered status
        sendDeliveredStatus(idsString)

        // Seen receipts go out one stanza per id, queued after the delivered stanza, and the
        // screen state is re-checked for each id.
        scope.launch(Dispatchers.Main) {
            markMessagesDelivered(messageIds)
            messageIds.forEach { messageId ->
                // Send seen receipt while the chat screen is open
                if (BoldDeskChatSDK.currentScreenState.isChatScreenActive) {
                    sendSeenStatus(messageId)
                }
            }
        }
    }

    /*
     * Keeps the delivery states and contents of chat messages in ChatViewModel.messages in step with
     * receipts, retractions and replacements. Outgoing receipts go through sendDeliveredStatus and
     * sendSeenStatus. Every write to the shared message list is launched on the Main dispatcher of the
     * given scope. Messages are found by id with indexOfFirst, and an id that is not found makes the
     * step do nothing.
     */

    /**
     * Marks every agent message that asked for a receipt as Seen, but only while the chat screen
     * is active; one combined receipt is sent before local state changes.
     */
    fun updateSeenStatus() {
        if(!BoldDeskChatSDK.currentScreenState.isChatScreenActive) return

        val unseenMessages = chatViewModel.messages.filter {
            it.userType == UserType.Agent &&
                    it.isReceiptRequested &&
                    it.deliveryStatus != DeliveryStatus.Seen
        }
        if (unseenMessages.isEmpty()) return

        // Null and empty ids are dropped, so a message without an id is never acknowledged; for
        // ids "a" and "b" the receipt carries "a,b".
        val ids = unseenMessages.mapNotNull { it.id }.filter { it.isNotEmpty() }
        if (ids.isEmpty()) return

        // Send receipt once for all
        sendSeenStatus(ids.joinToString(","))

        // Update local state on Main
        scope.launch(Dispatchers.Main) {
            markMessagesSeen(ids)
        }
    }

    /**
     * Ignores archived messages and any message that was not received, has no id or did not
     * request a receipt.
     */
    private fun updateDeliverySeenStatus(message: Message) {
        if (message.isArchived != true) {
            if (message.isReceiptRequested && !message.id.isNullOrEmpty() && message.direction == MessageDirection.Received) {
                val messageIndex = chatViewModel.messages.indexOfFirst { it.id == message.id }
                if(messageIndex == -1) return

                val currentMessage = chatViewModel.messages[messageIndex]
                val id = currentMessage.id.toString();
                // Both updates copy the same snapshot taken at messageIndex, so when Seen follows
                // Delivered the later write holds Seen.
                val updateMessageStatus  = { status: DeliveryStatus ->
                    postDeliveryStatus(currentMessage, messageIndex, status)
                }

                // Delivered is sent only when the message is neither Delivered nor Seen; a message
                // that is already Delivered goes straight to the Seen check.
                if (currentMessage.deliveryStatus != DeliveryStatus.Delivered && currentMessage.deliveryStatus != DeliveryStatus.Seen){
                    sendDeliveredStatus(id);
                    updateMessageStatus(DeliveryStatus.Delivered);
                }

                if (currentMessage.deliveryStatus != DeliveryStatus.Seen){
                    // Seen is sent only when isAppActive is true and the chat screen is active;
                    // otherwise the message stays Delivered until updateSeenStatus marks it.
                    if(chatViewModel.isAppActive.value && BoldDeskChatSDK.currentScreenState.isChatScreenActive){
                        sendSeenStatus(id);
                        updateMessageStatus(DeliveryStatus.Seen);
                    }
                }
            }
        }
    }

    /**
     * Applies the status from an incoming receipt element to the messages whose ids are listed
     * in the element's ids attribute (comma-joined, as the receipts this client sends), or in its
     * id attribute; a status string that DeliveryStatus.from does not accept ends the method.
     */
    private fun onDeliveryReceiptReceived(receivedElement : Element){
        var messageIds = receivedElement.getAttribute("ids").ifEmpty { receivedElement.getAttribute("id") }.split(",");
        var statusStr = receivedElement.getAttribute("status") ?: return;
        var status = DeliveryStatus.from(statusStr) ?: return;
        if(status == DeliveryStatus.Delivered || status == DeliveryStatus.Seen) return;

        for (messageId in messageIds) {
            // Looked up when the update runs, since messages (history) may be inserted before then.
            scope.launch(Dispatchers.Main){
                val index = chatViewModel.messages.indexOfFirst { it.id == messageId }
                if(index == -1) return@launch;
                val msg = chatViewModel.messages[index];
                chatViewModel.messages[index] = msg.copy(deliveryStatus = status)
            };
        }
    }

    /** Editing Actions */
    private fun handleRetractedMessage(retractedMsgId: String, msgText: String?){
        scope.launch(Dispatchers.Main){
            val retractedMsgIndex = chatViewModel.messages.indexOfFirst { m -> m.id == retractedMsgId };
            if (retractedMsgIndex == -1) return@launch
            val retractedMsg = chatViewModel.messages.get(retractedMsgIndex);

            chatViewModel.messages[retractedMsgIndex] = retractedMsg.copy(text = msgText, textFormat = TextFormat.None, type = MessageType.Text, isRetracted = true)
        }
    }
    /**
     * Swaps the whole message at the matching id for replaceMsg; an id that is not in the list
     * leaves the list unchanged.
     */
    private fun handleReplaceMessages(replaceMsgId: String, replaceMsg: Message){
        scope.launch(Dispatchers.Main){
            val idx = chatViewModel.messages.indexOfFirst { it.id == replaceMsgId }
            if (idx != -1) chatViewModel.messages[idx] =  replaceMsg
        }
    }

    /*
     * Turns an XMPP form stanza, already parsed into DOM elements, into a FormDetails model for the
     * chat view model's UI. Everything happens in getFormDetails: it finds the form field, turns its
     * option elements into DropdownItemModel entries, and returns early for the AI module. Otherwise
     * it reads validation rules, workflow type, masking, scheduler, file-type and contact-form
     * settings. Whether the form was already submitted depends on the current message list, taken from
     * the caller or from the view model. The only state kept between calls is conversationID, which
     * gates the dropdown API URL.
     */

     /**
      * Returns null when the stanza has no field element, or, outside the AI module, when the
      * field has no chatfielddata child. Passing currentMessagesList lets a caller check
      * submission state against a list other than the view model's messages.
      */
     private fun getFormDetails(msgElement: Element, mod: ChatFormsModuleEnum, chatData: Element, isArchived: Boolean, currentMessagesList: List<Message>? = null): FormDetails? {
        val xEl = firstDescendant(msgElement, "x")
        
        // Field either a direct child of <message>, or inside <x>
        val fieldEl = firstDescendant(msgElement, "field") ?: xEl?.let { firstDescendant(it, "field") } ?: return null
        
        val msgId = attrOrNull(msgElement, "id") ?: ""
        
        // Options -> DropdownItemModel
        val optionsEl = fieldEl.getElementsByTagName("option")
        
        // Pre-determine workflow type for CTA handling
        val chatFieldDataForType = firstDescendant(fieldEl, "chatfielddata")
        // The workflow type is read here, before the options are built, because it decides whether
        // each option's action attribute is parsed; the later chatfielddata lookup comes after the
        // options loop.
        val typeStrForCTA = chatFieldDataForType?.let { attrOrNull(it, "type") }
        val typeForCTA = ChatWorkflowBlockType.from(typeStrForCTA)

         // Options stay null when the field has no option descendants, and also when none of them
         // yields a model, because of the takeIf below.
         val options: List<DropdownItemModel>? = if (optionsEl.length == 0) null else {
            (0 until optionsEl.length).mapNotNull { i ->
                (optionsEl.item(i) as? Element)?.let { optionEl ->
                    val label = attrOrNull(optionEl, "label").orEmpty()
                    val value = firstDescendant(optionEl, "value")?.textContent.orEmpty()
                    val title = attrOrNull(optionEl, "title")
                    val description = attrOrNull(optionEl, "description")
                    val imageUrl = attrOrNull(optionEl, "imageurl")
                    
                    // Extract CTA buttons
                    val callToActionButtons = mutableListOf<CtaButton>()
                    // getElementsByTagName searches every descendant, so optionBtn elements nested
                    // deeper inside the option are collected too.
                    val optionBtnElements = optionEl.getElementsByTagName("optionBtn")
                    for (j in 0 until optionBtnElements.length) {
                        val optionBtnEl = optionBtnElements.item(j) as? Element
                        if (optionBtnEl != null) {
                            val btnLabel = attrOrNull(optionBtnEl, "label").orEmpty()
                            val btnUrl = attrOrNull(optionBtnEl, "url").orEmpty()
                            // A button is kept only when both its label and its url are non-empty;
                            // a button with just a label is dropped.
                            if (btnLabel.isNotEmpty() && btnUrl.isNotEmpty()) {
                                callToActionButtons.add(CtaButton(text = btnLabel, url = btnUrl))
                            }
                        }
                    }
                    
                    // The action attribute only matters for SendTextMessage blocks, so for every
                    // other type ctaAction is null.
                    val ctaActionString = if (typeForCTA == ChatWorkflowBlockType.SendTextMessage) attrOrNull(optionEl, "action") else null
                    val ctaAction: CTATypeEnum? = if (typeForCTA == ChatWorkflowBlockType.SendTextMessage) CTATypeEnum.from(ctaActionString) else null
                    
                    // An empty button list is stored as null, so consumers see either null or at
                    // least one CtaButton.
                    DropdownItemModel(url = imageUrl.orEmpty(), sectionTitle = title, description = description, displayName = label, id = value, ctaButtons = callToActionButtons.ifEmpty { null }, ctaType = ctaAction)
                }
            }.takeIf { it.isNotEmpty() }
        }
         
         // Derive API name from field "var" attribute if available
        val apiName =  attrOrNull(fieldEl, "var").orEmpty()

         val workflowId = attrOrNull(chatData, "workflowId").orEmpty()
         val ruleId = attrOrNull(chatData, "ruleId").orEmpty()

         val messagesList = currentMessagesList ?: chatViewModel.messages.toList()
         // ChatStates entries do not count, so a history holding only chat states is treated as
         // having no real messages.
         val hasNonChatStateMessage = messagesList.any { it.type != MessageType.ChatStates }
        
        if (mod == ChatFormsModuleEnum.AI) {
            // For AI forms only the options, structure and API name are filled in. The form counts
            // as submitted only when real messages exist and the chat is archived.
            return FormDetails(options = options, fieldValueType = attrOrNull(fieldEl, "type").orEmpty(), isSubmitted = if (hasNonChatStateMessage) isArchived else false, apiName = apiName, mod = mod)
        }
         
        // Validation
        val validateEl = firstDescendant(fieldEl, "validate")
        // Validate is built only when a validate element exists; min and max come from a range
        // child and stay null without one.
        val validate = validateEl?.let {
            val rangeEl = firstDescendant(validateEl, "range")
            FormDetails.Validate(
                min = rangeEl?.let { r -> attrOrNull(r, "min") },
                max = rangeEl?.let { r -> attrOrNull(r, "max") },
                regex = firstDescendantText(validateEl, "regex")
            )
        }
         
         // Chat field data contains the workflow type
        val chatFieldData = firstDescendant(fieldEl, "chatfielddata") ?: return null
        val typeStr = attrOrNull(chatFieldData, "type")
        val type = ChatWorkflowBlockType.from(typeStr)

         // Description: message body for text messages, otherwise the desc element
        val descString = if (type == ChatWorkflowBlockType.SendTextMessage) firstDescendantText(msgElement, "body").orEmpty() else if (xEl != null) firstDescendantText(xEl, "desc") ?: firstDescendantText(fieldEl, "desc").orEmpty() else firstDescendantText(fieldEl, "desc").orEmpty()
        
        // Create a temporary message to process files using getFilesFromStanza
        val tempMessage = Message(
            text = descString,
            userType = UserType.Agent
        )
        
        // The description goes through getFilesFromStanza inside a throwaway agent message, and
        // only the resulting text is kept.
        val processedMessage = getFilesFromStanza(msgElement, tempMessage)
        val desc = processedMessage.text ?: ""
        
        val subType = ChatWorkflowBlockSubType.from(attrOrNull(chatFieldData, "sub_type"))

        val placeholder = attrOrNull(chatFieldData, "placeholder").orEmpty()

        // The field is masked when either the chat data's masked attribute or the field data's
        // mask attribute equals "true", ignoring case. A missing attribute counts as not masked.
        val isMaskedFromChatData = attrOrNull(chatData, "masked")?.equals("true", ignoreCase = true)
        val isMaskedFromChatField = attrOrNull(chatFieldData, "mask")?.equals("true", ignoreCase = true)
        val isMasked = isMaskedFromChatData == true || isMaskedFromChatField == true

        // Required - check presence of <required> element
        var required = fieldEl.getElementsByTagName("required").length > 0

         // Extract format details from chat field data
        val formatId = attrOrNull(chatFieldData, "formatid")?.toIntOrNull()
        val hideIcon = attrOrNull(chatFieldData, "hideicon")
        val customErrorMsg = attrOrNull(chatFieldData, "errormsg")

         // Update validate with format details
        val currentValidate = validate ?: FormDetails.Validate()
        // Stanza values override the parsed validation. For example, formatid="3" and
        // hideicon="FALSE" give formatId 3 and hideIcon false. A non-numeric formatid, or a
        // hideicon of "yes", keeps the earlier value.
        val updatedValidate = currentValidate.copy(
            formatId = formatId ?: currentValidate.formatId,
            hideIcon = when {
                hideIcon.equals("true", ignoreCase = true) -> true
                hideIcon.equals("false", ignoreCase = true) -> false
                else -> currentValidate.hideIcon
            },
            customErrorMsg = customErrorMsg ?: currentValidate.customErrorMsg
        )

         // Error text (if present)
         val errorEl = firstDescendant(msgElement, "error")
         // Takes the text of error/text under the message; when either element is missing, the
         // result is an empty string.
         val errorMessage = (errorEl?.let { errEl ->
            firstDescendant(errEl, "text")?.textContent
        }).orEmpty()

         // API URL for dropdown suggestions
        val apiURL = if (conversationID.isNotEmpty() && apiName.isNotEmpty()) ApiEndpoints.getDropdownOptions(conversationID, apiName) else null

         // isFormSubmitted: check if FieldValues message exists for this form
        val isFormSubmitted = messagesList.any { m ->
            m.type == MessageType.FieldValues &&
                    (m.fieldValueDetails?.formMsgId == msgId)
        }

        // Extract scheduler from chatscheduler element if present
        var scheduler: Scheduler? = null
        if (type == ChatWorkflowBlockType.Scheduler) {
            // Only the first chatscheduler and the first payload under x are used. Without x,
            // btntxt and url are empty.
            val chatSchedulerEl = xEl?.getElementsByTagName("chatscheduler")?.item(0) as? Element
            val btntxt = chatSchedulerEl?.getAttribute("btntxt").orEmpty()
            val url = chatSchedulerEl?.getAttribute("url").orEmpty()
            
            // Extract payload from payload element
            val payloadEl = xEl?.getElementsByTagName("payload")?.item(0) as? Element
            // The JSONObject constructor throws on a malformed payload, and the exception leaves
            // this method uncaught.
            val payloadJson = payloadEl?.textContent?.let { JSONObject(it) }
            
            // Build query parameters from payload
            val queryParams = mutableMapOf<String, String>()
            queryParams["embed_type"] = "Inline"
            queryParams["embed_domain"] = ApiEndpoints.BASE_URL
            // Payload keys are lowercased and written into an insertion-ordered map after the two
            // defaults. A payload key such as "Embed_Type" therefore replaces the default value
            // and keeps its first position.
            payloadJson?.let { json ->
                json.keys()?.forEach { key ->
                    queryParams[key.lowercase(Locale.ROOT)] = json.get(key).toString()
                }
            }
            
            // Keys and values are joined without encoding. For example, payload {"Name":"A"} gives
            // embed_type=Inline&embed_domain=<base>&name=A appended to url after a question mark.
            val query = queryParams.entries.joinToString("&") { 
                "${it.key}=${it.value}"
            }
            
            val schedulerURL = "$url?$query"
            
            scheduler = Scheduler(buttonText = btntxt, calendlyUrl = schedulerURL)

            // Force isRequired to true for scheduler workflow
            required = true
        }
        
        // Extract allowedFileTypes from chatfielddata element if present
        var allowedFileTypes: String? = null
        if (type == ChatWorkflowBlockType.GetFileInput) {
            // Looks up the first chatfielddata anywhere under x rather than reusing the field's
            // chatfielddata. Without x, allowedFileTypes stays null. DOM getAttribute returns an
            // empty string for a missing attribute, so an element without allowedfiletype gives an
            // empty string, not null.
            val chatFieldDataEl = xEl?.let { xEl.getElementsByTagName("chatfielddata").item(0) as? Element }
            allowedFileTypes = chatFieldDataEl?.getAttribute("allowedfiletype")
        }

        // Contact form button texts, id and file option; empty attributes become null
        var contactFormBtnText: String? = null
        var contactFormSubBtnText: String? = null
        var contactFormId: String? = null
        var contactFormOpt: String? = null
        // Each contact form attribute becomes null when it is missing or empty, because
        // getAttribute's empty result is filtered by takeIf.
        if (type == ChatWorkflowBlockType.ContactForm) {
            val contactFormEl = xEl?.let { xEl.getElementsByTagName("contactform").item(0) as? Element }
            contactFormBtnText = contactFormEl?.getAttribute("btntxt")?.takeIf { it.isNotEmpty() }
            contactFormSubBtnText = contactFormEl?.getAttribute("subbtntxt")?.takeIf { it.isNotEmpty() }
            contactFormId = contactFormEl?.getAttribute("id")?.takeIf { it.isNotEmpty() }
            contactFormOpt = contactFormEl?.getAttribute("fileopt")?.takeIf { it.isNotEmpty() }
        }
         // Create FormDetails object
        return FormDetails(
            apiName = apiName,
            isRequired = required,
            description = desc,
            type = type,
            subType = subType,
            placeholder = placeholder,
            ruleId = ruleId,
            workflowId = workflowId,
            mod = mod,
            errorMessage = errorMessage,
            isMasked = isMasked,
            isSubmitted = isFormSubmitted,
            validate = updatedValidate,
            options = options,
            apiUrl = apiURL,
            fieldValueType = attrOrNull(fieldEl, "type").orEmpty(),
            scheduler = scheduler,
            allowedFileTypes = allowedFileTypes,
            contactBtnText = contactFormBtnText,
            contactSubBtnText = contactFormSubBtnText,
            contactFormId = contactFormId,
            contactFileOpt = contactFormOpt
        )
    }

    /*
     * Builds an XMPP chat stanza that carries one form field answer, and sends it over a WebSocket.
     * sendFieldValueMessage reads the recipient JID from the widget config in chatViewModel, along
     * with the stored user JID, conversation ID and requester ID. The method escapes the field details and
     * picks attributes and value elements from the field type and form subtype. It then assembles the
     * message with optional attachment and chat metadata, and sends it together with a forwarded copy
     * addressed to the user's own JID.
     */

    /**
     * Sends field value message with proper null safety checks
     * 
     * @param fileInput Optional file attachment input
     * @param formType Optional form type for chatfielddata
     * @param formSubType Optional sub type for chatfielddata
     */
    fun sendFieldValueMessage(
        messageId: String,
        fieldValueDetails: FieldValueDetails,
        fileInput: IFile? = null,
        formType: String? = null,
        formSubType: String? = null,
        isCarbonCopy: Boolean = false,
    ) {
        // Escapes text for use in XML content and in single- or double-quoted attributes
        fun xmlEscape(s: String?): String =
            s.orEmpty()
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;")

        // If the widget config or its toJid is null, the method returns before building anything,
        // so nothing is sent.
        val toJID = chatViewModel.widgetConfig?.toJid ?: return
    
        val fvType = xmlEscape(fieldValueDetails.fieldValueType)
        // A Boolean needs no escaping, so it becomes the literal text true or false in the
        // ismasked attribute.
        val isMasked = if (fieldValueDetails.isMasked) "true" else "false"
        val formMsgId = xmlEscape(fieldValueDetails.formMsgId)
        val ruleId = xmlEscape(fieldValueDetails.ruleId)
        val workflowId = xmlEscape(fieldValueDetails.id)
        val mod = xmlEscape(fieldValueDetails.mod?.value)
        val typeCode = xmlEscape(MessageType.FieldValues.value)
        val requester = xmlEscape(this.requesterId)
        val escapedConversationId = xmlEscape(this.conversationID)

        // Null stays null here, and the checks below treat an empty list the same as null.
        val pickerFieldValues = fieldValueDetails.pickerValue?.toList()
        
        // Extract field level attributes
        val fieldLevelAttributes = if (fvType == "list-single" && !pickerFieldValues.isNullOrEmpty()) {
            // Only the first picker entry supplies attributes, and a blank value leaves its
            // attribute out. For example, a title of Menu with a blank description and URL gives
            // just title="Menu".
            val firstData = pickerFieldValues.first()
            val titleAttr = if (firstData.sectionTitle.isNullOrBlank()) "" else " title=\"${xmlEscape(firstData.sectionTitle)}\""
            val descAttr = if (firstData.description.isNullOrBlank()) "" else " desc=\"${xmlEscape(firstData.description)}\""
            val urlAttr = if (firstData.url.isNullOrBlank()) "" else " imageurl=\"${xmlEscape(firstData.url)}\""
            "${titleAttr}${descAttr}${urlAttr}"
        } else {
            ""
        }
        
        // Generate value tag based on field type
        val valueTag =
            when {
                // The branch order matters: skipped wins even when picker values exist. For a text
                // field with picker values a and b, the next branch yields
                // <value>a</value><value>b</value>. Any other case wraps the single escaped value.
                fvType == "skipped" -> "<value/>"
                (formSubType == ChatWorkflowBlockSubType.Card.value || 
                 formSubType == ChatWorkflowBlockSubType.List.value ||
                 fvType == "textarray" ||
                 fvType == "text") &&
                    !pickerFieldValues.isNullOrEmpty() -> {
                    // Concatenate all picker values without separators
                    pickerFieldValues.joinToString(separator = "") { pickerToXml(it) }
                }
                else -> "<value>${xmlEscape(fieldValueDetails.value)}</value>"
            }

        // trimIndent at the end strips nothing from the left, because the opening message line
        // sits at column zero. It only drops the blank line left by the final appendLine.
        val masterXml =
            run {
                val sb = StringBuilder()
                sb.appendLine("<message xmlns='jabber:client' from='$userJID' to='$toJID' id='$messageId' type='chat'>")
                sb.appendLine("    <fieldvalues xmlns='https://www.bolddesk.com/field-values' formMsgId='$formMsgId'>")
                sb.appendLine(
                    "        <field type='$fvType' ismasked='$isMasked'${fieldLevelAttributes}>",
                )

                // chatfielddata is written only when at least one of formType and formSubType is
                // non-blank. Each attribute appears only when its escaped value is non-empty.
                val hasType =
                    !(formType.isNullOrBlank() && formSubType.isNullOrBlank())
                if (hasType) {
                    val safeType = xmlEscape(formType)
                    val safeSub = xmlEscape(formSubType)
                    val typeAttr = if (safeType.isNotEmpty()) " type='$safeType'" else ""
                    val subAttr = if (safeSub.isNotEmpty()) " sub_type='$safeSub'" else ""
                    sb.appendLine("            <chatfielddata$typeAttr$subAttr/>")
                }

                sb.appendLine("            $valueTag")
                sb.appendLine("        </field>")
                sb.appendLine("    </fieldvalues>")

                // The attachment block goes between fieldvalues and thread, and its target repeats
                // the field value.
                if (fileInput != null) {
                        sb.appendLine(
                            """
        <attachments xmlns="https://www.bolddesk.com/attachments">
            <file disposition="${xmlEscape(fileInput.disposition)}" xmlns="https://www.bolddesk.com/attachments">
                <media-type>${xmlEscape(fileInput.mediaType)}</media-type>
                <name>${xmlEscape(fileInput.name)}</name>
                <size>${fileInput.size}</size>
                <source-id>${xmlEscape(fileInput.cID)}</source-id>
                <target>${xmlEscape(fieldValueDetails.value)}</target>
            </file>
        </attachments>
        """.trimIndent(),
                        )
                    }

                sb.appendLine("    <thread>$escapedConversationId</thread>")

                // With a file attached, chatdata also carries notifyuser set to false and caid
                // taken from ChatAppID.API.
                if (fileInput != null) {
                    sb.appendLine(
                        "    " +
                            """
        <chatdata xmlns='https://www.bolddesk.com/chat-data'
                  ruleId='$ruleId'
                  type='$typeCode'
                  workflowId='$workflowId'
                  mod='$mod'
                  requesterId='$requester'
                  notifyuser="false"
                  caid="${ChatAppID.API.value}"/>
    """.trimIndent(),
                    )
                } else {
                    sb.appendLine(
                        "    " +
                            """
        <chatdata xmlns='https://www.bolddesk.com/chat-data'
                  ruleId='$ruleId'
                  type='$typeCode'
                  workflowId='$workflowId'
                  mod='$mod'
                  requesterId='$requester' />
    """.trimIndent(),
                    )
                }

                // These ask for a delivery receipt (XEP-0184) and hint that the server should
                // store the message (XEP-0334).
                sb.appendLine("    <request xmlns='urn:xmpp:receipts'/>")
                sb.appendLine("    <store xmlns='urn:xmpp:hints'/>")
                sb.appendLine("</message>")
                sb.toString().trimIndent()
            }

        // masterXml is interpolated before trimIndent runs. Its later lines at column zero make
        // the common indent zero, so the wrapper keeps its own indentation.
        val carbonXml =
            """
        <message from="$userJID" to="$userJID" type="chat" xmlns="jabber:client">
            <forwarded xmlns="urn:xmpp:forward:0">
                $masterXml
            </forwarded>
        </message>
    """.trimIndent()

        // When isCarbonCopy is true, neither stanza is sent. Otherwise the forwarded copy goes out
        // first and the master message second.
        if (!isCarbonCopy) {
            webSocket?.send(carbonXml)
            webSocket?.send(masterXml)
        }
    }

    /*
     * Turns inbound XML field elements into FieldValueDetails and sends outbound XMPP stanzas over a
     * WebSocket. There are three kinds: a field-values reply for a carousel choice, a carbon-sent copy
     * that wraps that reply, and a message-archive query for one thread. The builders read shared
     * state (userJID, conversationID, requesterId and webSocket). sendAIResponseStanza returns its XML so that forwardAIResponseStanza can wrap the
     * same text without rebuilding it.
     */

    /**
     * Reads only the first fieldvalues element and its first field. Every value child under that
     * field becomes a picker item, while only the first one supplies the plain text value.
     */
    private fun getFieldValue(
        msgElement: Element,
        chatData: Element,
        mod: ChatFormsModuleEnum
    ): FieldValueDetails? {
        val fieldValuesElem =
            msgElement.getElementsByTagName("fieldvalues").item(0) as? Element ?: return null
        val fieldElem = fieldValuesElem.getElementsByTagName("field").item(0) as? Element ?: return null
        val valueElem = fieldElem.getElementsByTagName("value").item(0)

        // DOM getAttribute yields an empty string for a missing attribute, so every one of these
        // ends up as a non-null string.
        val fieldValueType = fieldElem.getAttribute("type") ?: ""
        val text = valueElem?.textContent ?: ""
        val maskedAttr = fieldElem.getAttribute("masked") ?: ""
        val isMaskedAttr = fieldElem.getAttribute("ismasked") ?: ""

        val ruleId = chatData.getAttribute("ruleId") ?: ""
        val workflowId = chatData.getAttribute("workflowId") ?: ""
        val formMsgId = fieldValuesElem.getAttribute("formMsgId") ?: ""

        var pickerValue: List<DropdownItemModel>? = null
        // This includes the first value already read into text, so a single-value field gives both
        // text and a one-item picker list.
        val valueList = fieldElem.getElementsByTagName("value")
        if (valueList.length > 0) {
            val list = ArrayList<DropdownItemModel>()
            for (i in 0 until valueList.length) {
                val elem = valueList.item(i) as? Element ?: continue
                val id = elem.textContent?.trim().orEmpty()
                // Items with blank text are dropped. For example, <value label='A'> </value> adds
                // nothing.
                if (id.isEmpty()) continue
                val rawLabel = elem.getAttribute("label")
                // If the label is missing or blank, the id is used instead, so <value>42</value>
                // gets the displayName "42".
                val displayName = if (rawLabel.isNullOrBlank()) id else rawLabel.trim()

                val titleAttr =
                    elem.getAttribute("title").ifEmpty { elem.getAttribute("desc").ifEmpty { elem.getAttribute("description").ifEmpty { "" } } }
                val descAttr = elem.getAttribute("description").ifEmpty { elem.getAttribute("desc").ifEmpty { "" } }
                val imgAttr = elem.getAttribute("imageurl").ifEmpty { "" }

                val ctaButtons = ArrayList<CtaButton>()
                val optionBtns = elem.getElementsByTagName("optionBtn")
                // A button is kept only when both label and url are non-empty. A field with no
                // complete buttons gets a null ctaButton rather than an empty list.
                for (j in 0 until optionBtns.length) {
                    val btnElem = optionBtns.item(j) as? Element ?: continue
                    val label = btnElem.getAttribute("label") ?: ""
                    val url = btnElem.getAttribute("url") ?: ""
                    if (label.isNotEmpty() && url.isNotEmpty()) {
                        ctaButtons.add(CtaButton(text = label, url = url))
                    }
                }

                list.add(
                    DropdownItemModel(
                        url = imgAttr,
                        sectionTitle = rawLabel,
                        description = descAttr,
                        displayName = displayName,
                        id = id,
                        ctaButtons = if (ctaButtons.isNotEmpty()) ctaButtons else null
                    )
                )
            }
            // pickerValue stays null unless at least one value had non-blank text.
            if (list.isNotEmpty()) pickerValue = list
        }

        val fieldChatData = fieldElem.getElementsByTagName("chatfielddata").item(0) as? Element

        return FieldValueDetails(
            fieldValueType = fieldValueType,
            ruleId = ruleId,
            id = workflowId,
            value = text,
            isMasked = maskedAttr.equals("true", true) || isMaskedAttr.equals("true", true),
            formMsgId = formMsgId,
            mod = mod,
            pickerValue = pickerValue,
            fieldSubType = ChatWorkflowBlockSubType.from(fieldChatData?.getAttribute("sub_type"))
        )
    }

    /**
     * Returns an empty string when fieldValueDetails or toJid is missing, when userJID is empty,
     * or when the first picker item is not a CarouselItem. Only that first item is sent. With
     * isCarbonCopy set, the stanza is built and returned but not sent.
     */
    fun sendAIResponseStanza(message: Message, isCarbonCopy: Boolean = false): String {
        val fieldValueDetails = message.fieldValueDetails ?: return ""

        val toJID = chatViewModel.widgetConfig?.toJid ?: return ""
        if (userJID.isEmpty()) return ""

        val apiName = fieldValueDetails.apiName
        val pickerValue = fieldValueDetails.pickerValue
        val carouselItem = pickerValue?.firstOrNull()
        if (carouselItem !is CarouselItem) return ""

        val displayName = escapeXmlAttr(carouselItem.displayName)
        val valueId = escapeXmlText(carouselItem.id)
        val formMsgIdAttr = escapeXmlAttr(fieldValueDetails.formMsgId.orEmpty())
        val fieldType = escapeXmlAttr(fieldValueDetails.fieldValueType.orEmpty())
        val inputVarRaw = apiName?.takeIf { it.isNotEmpty() } ?: ""
        // When apiName is null or empty, the var attribute is left out completely instead of being
        // written as var=''.
        val varAttr = if (inputVarRaw.isNotEmpty()) " var='${escapeXmlAttr(inputVarRaw)}'" else ""
        val threadId = escapeXmlText(conversationID)
        val modValue = fieldValueDetails.mod?.value ?: ""
        val reqId = escapeXmlAttr(requesterId)

        val xml = """
        <message xmlns='jabber:client' from='$userJID' to='$toJID' id='${message.id}' type='chat'>
            <fieldvalues xmlns='https://www.support-vendor.example/field-values' formMsgId='$formMsgIdAttr'>
                <field type='$fieldType'$varAttr>
                    <value label="$displayName">$valueId</value>
                </field>
            </fieldvalues>
            <thread>$threadId</thread>
            <chatdata xmlns='https://www.support-vendor.example/chat-data' mod='$modValue' type='${MessageType.FieldValues.value}' />
            <request xmlns='urn:xmpp:receipts'></request>
            <store xmlns='urn:xmpp:hints' />
        </message>
    """.trimIndent()

        // In carbon mode the reply is not sent here, so the forward path sends it only once,
        // inside its wrapper.
        if (!isCarbonCopy) webSocket?.send(xml)
        return xml
    }

    fun forwardAIResponseStanza(message: Message) {
        val AIResponseStanza = sendAIResponseStanza(message, true)
        // A blank result means one of the guards above failed, so no wrapper is sent either.
        if (AIResponseStanza.isBlank()) return
        // Wrap unchanged AI message inside Carbon Sent
        val carbonSent = """
        <message from="$userJID" to="$userJID" type="chat" xmlns="jabber:client">
            <forwarded xmlns="urn:xmpp:forward:0">
                $AIResponseStanza
            </forwarded>
        </message>
    """.trimIndent()
        webSocket?.send(carbonSent)
    }

    /**
     * Asks the archive for messages in the current thread. With canSendTime, it uses a time window
     * from queryValue to now. Otherwise it asks for one result-set page of at most 100 messages,
     * starting from queryValue in the given direction. The results themselves are not returned
     * here.
     */
    fun getArchivedMessagesOnSync(queryValue: String, canSendTime: Boolean, direction: String? = null) {
        val iqId = UUID.randomUUID().toString()
        var mamIQ = ""
        mamIQ += """
            <iq id="${iqId}:sendIQ" type="set" xmlns="jabber:client">
                <query xmlns="urn:xmpp:mam:2" queryid="unsync-message">
                    <x type="submit" xmlns="jabber:x:data">
                        <field type="hidden" var="FORM_TYPE">
                            <value>urn:xmpp:mam:2</value>
                        </field>
                        <field var="thread">
                            <value>$conversationID</value>
                        </field>
            """.trimIndent()
        if (canSendTime) {
            // Instant.toString gives ISO-8601 text in UTC, which serves as the upper bound of the
            // window.
            val end = Instant.now().toString()
            mamIQ += """
                        <field var="start">
                            <value>$queryValue</value>
                        </field>
                        <field var="end">
                            <value>$end</value>
                        </field>
                    </x>
                </query>
            </iq>
            """.trimIndent()
        } else {
            // Without a direction, the partly built query is dropped and nothing is sent.
            if (direction.isNullOrEmpty()) return
            // Only "before" and "after" are valid paging directions
            val dir = if (direction == "before" || direction == "after") direction else "before"
            mamIQ += """
                    </x>
                    <set xmlns="http://jabber.org/protocol/rsm">
                        <max>100</max>
                        <$dir>$queryValue</$dir>
                    </set>
                </query>
            </iq>
            """.trimIndent()
        }
        // Each branch closes x, query and iq, so only a complete IQ reaches the socket.
        webSocket?.send(mamIQ)
    }

    /*
     * Turns incoming real-time-text XMPP message stanzas into live chat bubbles for the active
     * conversation. Each stanza must carry a thread matching conversationID. Its text fragments are
     * appended to a per-message streaming context kept by ChatViewModel, but only when sequence
     * numbers arrive in order. The accumulated text is then written into the view model's messages
     * list on the Main dispatcher, either by replacing the existing bubble or by adding a new one. For
     * a new agent message, agent details are fetched in a separate coroutine and attached to the
     * message afterwards.
     */

    /**
     * Processes incoming RTT (Real-Time Text) stanzas and updates the chat UI in real-time.
     *
     * Process:
     * 1. Validates the thread ID matches current conversation
     * 2. Extracts RTT metadata (sequence number, event type, message ID)
     * 3. Accumulates text content from <t> elements
     * 4. Updates or creates the streaming message UI
     * 5. Hides the AI agent thinking indicator when an agent sends RTT
     *
     * Sequence Management:
     * - Only concatenates text if seq == lastSeq + 1
     * - Resets on "event=new" for new message streams
     *
     * @param msgElement The message stanza containing RTT data (id, from, thread, t, chatdata)
     * @param rttTag The <rtt> element with the seq and event attributes
     *
     * @see ChatViewModel.lastMsgAgentInfo for agent avatar/status tracking
     */
    private fun handleRTTStanza(msgElement: Element, rttTag: Element) {
        try {
            // Only the first thread element is read; a stanza with no thread element returns
            // silently.
            val threadId = msgElement.getElementsByTagName("thread").item(0)?.textContent ?: return

            if (threadId != conversationID) return

            // DOM getAttribute returns an empty string for a missing attribute, so the isEmpty
            // check is what rejects stanzas without an id.
            val msgId = msgElement.getAttribute("id") ?: return
            if (msgId.isEmpty()) return

            val from = getBareJidFromJid(msgElement.getAttribute("from") ?: "")

            // The local part decides the sender: "useragent_42@host" counts as an agent and gives
            // Received, while any other local part counts as a customer and gives Sent.
            val isAgent = from.split("@").getOrNull(0)?.matches("^useragent_\\d+$".toRegex()) ?: false

            val msgDirection = if (isAgent) MessageDirection.Received else MessageDirection.Sent

            // A missing or non-numeric seq becomes 0, and a missing event becomes a value other
            // than "new", so only an explicit event="new" resets the stream.
            val seq = rttTag.getAttribute("seq")?.toIntOrNull() ?: 0
            val event = rttTag.getAttribute("event") ?: ""

            // Every t element in the stanza is joined in document order, so fragments "Hel" and
            // "lo" become "Hello".
            val tNodes = msgElement.getElementsByTagName("t")
            val textBuilder = StringBuilder()
            for (i in 0..<tNodes.length) {
                val txt = tNodes.item(i)?.textContent ?: ""
                textBuilder.append(txt)
            }
            val concatenatedText = textBuilder.toString()

            val chatData = msgElement.getElementsByTagName("chatdata").item(0) as? Element
            val formatAttr = chatData?.getAttribute("format")
            // A format value that matches no TextFormat entry, including a missing attribute,
            // falls back to TextFormat.None.
            val format = TextFormat.entries.firstOrNull { it.value == formatAttr } ?: TextFormat.None

            val userType = if (isAgent) UserType.Agent else UserType.Customer

            // Extract agent ID from RTT stanza chat data (prefer "agentId", fallback to "caid")
            val extractedAgentId = chatData?.getAttribute("agentId")?.toIntOrNull()
                ?: chatData?.getAttribute("caid")?.toIntOrNull()

            // Any agent RTT stanza hides the thinking indicator and re-enables the footer;
            // customer stanzas leave both unchanged.
            if (userType == UserType.Agent) {
                chatViewModel.manageAiAgentThinkingIndicator(false)
                chatViewModel.isMsgFooterDisabled.value = false
            }

            // Get streaming context from ViewModel
            val isNewMessageStream = event == "new"
            // The context is keyed by message id and changed in place below, then stored again
            // through updateStreamingContext.
            val context = chatViewModel.getStreamingContext(msgId)

            // Resetting lastSequenceNumber to -1 means the next in-order seq is 0, although a
            // "new" event appends whatever its seq is.
            if (isNewMessageStream) {
                context.accumulatedText = ""
                context.lastSequenceNumber = -1
                context.hasFinalContent = false
            }

            // Only concatenate if sequence number follows the expected order
            // Reject out-of-order or duplicate packets
            if (isNewMessageStream || seq == context.lastSequenceNumber + 1) {
                context.accumulatedText += concatenatedText
                context.lastSequenceNumber = seq
            }

            chatViewModel.updateStreamingContext(msgId, context)

            // Update UI on main thread for real-time streaming display
            // Always create new Message instance
            val existingMsgIndex = chatViewModel.messages.indexOfFirst { it.id == msgId }
            // The list is scanned for an existing bubble with this id; a match is replaced with a
            // copy rather than mutated, so list observers see a new element.
            if (existingMsgIndex != -1) {
                // Update existing streaming message with accumulated text
                scope.launch(Dispatchers.Main) {
                    // currentSeq records the seq of this stanza even when its text was rejected as out
                    // of order.
                    chatViewModel.messages[existingMsgIndex] = chatViewModel.messages[existingMsgIndex].copy(
                        text = context.accumulatedText,
                        textFormat = format,
                        deliveryStatus = if (userType == UserType.Customer) DeliveryStatus.Sent else DeliveryStatus.Delivered,
                        direction = msgDirection,
                        isStreaming = true,
                        currentSeq = seq
                    )
                    chatViewModel.triggerScrollToBottom()
                }
            } else {
                // First RTT stanza - create the streaming message
                val currentTime = Instant.now()
                // The timestamp is the ISO-8601 form of Instant.toString, and the displayed time
                // is formatted from it with the localized context and SDK language.
                val timeString = currentTime.toString()
                val formattedTime = getChatMessageTime(chatViewModel.localizedContext, timeString, chatViewModel.sdkLanguage.value)

                val newMsg = Message(
                    conversationId = conversationID,
                    id = msgId,
                    text = context.accumulatedText,
                    textFormat = format,
                    userType = userType,
                    type = MessageType.Text,
                    direction = msgDirection,
                    time = timeString,
                    deliveryStatus = if (userType == UserType.Customer) DeliveryStatus.Sent else DeliveryStatus.Delivered,
                    timeLabel = formattedTime,
                    isStreaming = true,
                    currentSeq = seq
                )
                newMsg.agentId = extractedAgentId

                // Add message to UI
                scope.launch(Dispatchers.Main) {
                    // Double-check message doesn't already exist
                    if (chatViewModel.messages.any { it.id == msgId }) {
                        // Message was already added, update it instead
                        val existingIdx = chatViewModel.messages.indexOfFirst { it.id == msgId }
                        // Checked again on Main because another queued coroutine may have added
                        // the same id since the earlier lookup; in that case the bubble is updated
                        // instead of duplicated.
                        if (existingIdx != -1) {
                            chatViewModel.messages[existingIdx] = chatViewModel.messages[existingIdx].copy(
                                text = context.accumulatedText,
                                textFormat = format,
                                deliveryStatus = if (userType == UserType.Customer) DeliveryStatus.Sent else DeliveryStatus.Delivered,
                                direction = msgDirection,
                                isStreaming = true,
                                currentSeq = seq
                            )
                            chatViewModel.triggerScrollToBottom()
                        }
                    } else {
                        // Message doesn't exist yet, safe to add
                        chatViewModel.messages.add(newMsg)
                        chatViewModel.triggerScrollToBottom()
                    }
                }

                // Fetch agent details asynchronously
                if (newMsg.userType == UserType.Agent && extractedAgentId != null) {
                    // lastMsgAgentId is only updated for non-archived text messages whose agent id
                    // is not 5.
                    if ((newMsg.isArchived != true && newMsg.type == MessageType.Text) && extractedAgentId != 5) {
                        chatViewModel.lastMsgAgentId.value = extractedAgentId
                    }
                    // The fetched info goes to lastMsgAgentInfo only if it still matches
                    // lastMsgAgentId, since a later message may have changed it. The message is
                    // looked up by id again because its index may have shifted.
                    scope.launch(Dispatchers.Main) {
                        try {
                            val agentInfo = chatViewModel.getAgentInfo(extractedAgentId)
                            if (agentInfo.id == chatViewModel.lastMsgAgentId.value) {
                                chatViewModel.lastMsgAgentInfo.value = agentInfo
                            }
                            // Update the message with agent info (copy creates a new instance)
                            val msgIndex = chatViewModel.messages.indexOfFirst { it.id == msgId }
                            if (msgIndex != -1) {
                                chatViewModel.messages[msgIndex] = chatViewModel.messages[msgIndex].copy(agentInfo = agentInfo)
                            }
                        } catch (exception: Exception) {
                            // A failed lookup is logged, and the message stays without agentInfo.
                            ErrorLog.logException(exception, true)
                        }
                    }
                }
            }

            return
        } catch (exception: Exception) {
            // Any parsing or update error is logged and the stanza is dropped; nothing is rethrown
            // to the caller.
            ErrorLog.logException(exception, true)
            return
        }
    }

    /*
     * Keeps the chat user's identity in step with incoming field-update stanzas, and builds escaped
     * XML and form-encoded fragments for outgoing data. When an update carries a requester ID or a
     * conversation-target ID, the class stores it in memory and persists it through
     * WidgetStorageManager on the IO dispatcher. If the target's local part differs from the current
     * JID, it disconnects, reconnects on the main dispatcher and then resyncs the archive. userJID,
     * requesterId and requesterType are shared state that only this class writes. Delivery-status
     * changes are applied to a copy of the message and posted to the main dispatcher.
     */

    /**
     * Handle field update stanza
     */
    private fun handleFieldUpdateStanza(fieldValues: Element) {
        try {
            var requesterIdInfo: FieldInfo? =
                chatViewModel.getFieldInfo(fieldValues, "chatRequesterId")
            var requesterIdValue = requesterIdInfo?.newValue
            // A null or empty newValue leaves requesterId and the stored "rId" unchanged.
            if (!requesterIdValue.isNullOrEmpty()) {
                requesterId = requesterIdInfo?.newValue!!
                scope.launch(Dispatchers.IO) {
                    WidgetStorageManager.updateSetting(
                        chatViewModel.appContext,
                        "rId",
                        requesterId,
                        BoldDeskChatSDK.appToken,
                        BoldDeskChatSDK.email
                    )
                }
            }

            // This check runs after the chatRequesterId check, so when both fields are present the
            // creator ID wins and requesterType becomes User. "rId" and then "rType" are written
            // inside one IO coroutine.
            var chatCreatedByUserIdInfo: FieldInfo? =
                chatViewModel.getFieldInfo(fieldValues, "chatCreatedByUserId")
            var chatCreatedByUserIdValue = chatCreatedByUserIdInfo?.newValue
            if (!chatCreatedByUserIdValue.isNullOrEmpty()) {
                requesterId = chatCreatedByUserIdInfo?.newValue!!
                scope.launch(Dispatchers.IO) {
                    WidgetStorageManager.updateSetting(
                        chatViewModel.appContext,
                        "rId",
                        requesterId,
                        BoldDeskChatSDK.appToken,
                        BoldDeskChatSDK.email
                    )
                    WidgetStorageManager.updateSetting(
                        chatViewModel.appContext,
                        "rType",
                        RequesterType.User.value.toString(),
                        BoldDeskChatSDK.appToken,
                        BoldDeskChatSDK.email
                    )
                }
                requesterType = RequesterType.User.value
            }

            // Handle chatConversationToId
            var conversationToIdInfo: FieldInfo? =
                chatViewModel.getFieldInfo(fieldValues, "chatConversationToId")
            var conversationToIdValue = conversationToIdInfo?.newValue
            if (!conversationToIdValue.isNullOrEmpty()) {
                // For userJID "u1@host" this gives "u1". An empty userJID gives "".
                var currentUserId: String = userJID.split("@").getOrNull(0) ?: ""
                if (conversationToIdValue != currentUserId) {
                    // If the JID has no "@", nothing is rewritten and no reconnect happens. For
                    // example, conversationToId "u2" with userJID "u1@host" gives "u2@host".
                    if (userJID.contains("@")) {
                        var domain = userJID.split("@").getOrNull(1) ?: ""
                        userJID = "${conversationToIdValue}@${domain}"
                        scope.launch(Dispatchers.IO) {
                            WidgetStorageManager.updateSetting(
                                chatViewModel.appContext,
                                "userJid",
                                userJID,
                                BoldDeskChatSDK.appToken,
                                BoldDeskChatSDK.email
                            )
                        }
                        // Reconnect with the new JID and resync the archive once connected
                        scope.launch(Dispatchers.Main) {
                            // disconnect runs before connect so that the session restarts under
                            // the new userJID. The archive fetch runs only on the Connected
                            // status, and every other status is ignored.
                            reconnectWithNewJid()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // An exception from any field is logged and swallowed, so fields later in the same
            // stanza are skipped once one of them throws.
            ErrorLog.logException(e, true)
        }
    }

    /**
     * Escapes XML special characters for a file stanza
     */
    private fun sendFileStanzaXmlEscape(value: String): String {
        // "&" is replaced first, because a later pass would turn the "&" of "&lt;" into
        // "&amp;lt;". For example, a<b becomes a&lt;b.
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    private fun postDeliveryStatus(currentMessage: Message, index: Int, status: DeliveryStatus): Job {
        // copy leaves the original message untouched and changes only deliveryStatus. The returned
        // Job lets callers wait for or cancel the main-thread update at index.
        val updatedMessage = currentMessage.copy(
            deliveryStatus = status
        )
        return scope.launch(Dispatchers.Main) {
            replaceMessageAt(index, updatedMessage)
        }
    }


    /**
     * getAttribute returns "" for a missing attribute, and this maps that to null, so absent and
     * empty attributes are handled the same way.
     */
    private fun attrOrNull(element: Element, name: String) = element.getAttribute(name).takeIf { it.isNotEmpty() }
    /**
     * Searches all descendants, not only direct children, and takes the first match in document
     * order. Returns null when there is no match or the node is not an Element.
     */
    private fun firstDescendant(parent: Element, name: String): Element? = parent.getElementsByTagName(name).item(0) as? Element
    private fun firstDescendantText(parent: Element, name: String): String? = firstDescendant(parent, name)?.textContent?.takeIf { it.isNotEmpty() }

    /**
     * Key and value are both URL-encoded as UTF-8, so key "a b" with value "x&y" becomes
     * a+b=x%26y.
     */
    private fun encodeFormEntry(entry: Map.Entry<String, String>): CharSequence = "${URLEncoder.encode(entry.key, "UTF-8")}=${URLEncoder.encode(entry.value, "UTF-8")}"

    /**
     * Escapes the same way as the file-stanza helper, except that null becomes an empty string.
     */
    private fun sendFieldValueMessageXmlEscape(value: String?): String {
        return value
            ?.replace("&", "&amp;")
            ?.replace("<", "&lt;")
            ?.replace(">", "&gt;")
            ?.replace("\"", "&quot;")
            ?.replace("'", "&apos;") ?: ""
    }


    /**
     * Each optional attribute is added only when its source is not blank, with a leading space, in
     * the order imageurl, title, desc, label. For example, id "7" with displayName "Red" gives
     * <value label="Red">7</value>, and a null id gives an empty element body.
     */
    private fun pickerToXml(picker: DropdownItemModel): CharSequence {
        val labelValue = if (!picker.displayName.isNullOrBlank()) {
            " label=\"${sendFieldValueMessageXmlEscape(picker.displayName)}\""
        } else ""
        val titleValue = if (!picker.sectionTitle.isNullOrBlank()) {
            " title=\"${sendFieldValueMessageXmlEscape(picker.sectionTitle)}\""
        } else ""
        val descriptionValue = if (!picker.description.isNullOrBlank()) {
            " desc=\"${sendFieldValueMessageXmlEscape(picker.description)}\""
        } else ""
        val imageurlValue = if (!picker.url.isNullOrBlank()) {
            " imageurl=\"${sendFieldValueMessageXmlEscape(picker.url)}\""
        } else ""
        return "<value$imageurlValue$titleValue$descriptionValue$labelValue>${sendFieldValueMessageXmlEscape(picker.id)}</value>"
    }
}
