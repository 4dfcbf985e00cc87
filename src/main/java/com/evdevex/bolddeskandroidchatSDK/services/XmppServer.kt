package com.evdevex.bolddeskandroidchatSDK.services

import android.util.Log
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.common.ErrorLog
import com.evdevex.bolddeskandroidchatSDK.enums.ConnectionStatus
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import unnamed.NotificationType

public class XmppServer(
    private val chatViewModel: ChatViewModel,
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
    private fun checkAuthTokenExpiry(setTimeOut: Boolean): Boolean {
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
                                            clientId = widgetId,
                                            conversationId = conversationID
                                        )
                                    }
                                    setTimeOut -> {
                                        // Token valid, refresh it once the remaining time has passed
                                        scope.launch(Dispatchers.IO) {
                                            delay(tokenExpiryTimeSpan * 60 * 1000)
                                            chatViewModel.updateAuthToken(
                                                requesterId = requesterId,
                                                clientId = widgetId,
                                                conversationId = conversationID
                                            )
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
                    clientId = widgetId,
                    conversationId = conversationID
                )
            } catch (e: Exception) {
                Log.e("XmppServer", "Error checking token expiry: ${e.localizedMessage}")
                ErrorLog.logException(e, true)
                return@runBlocking false
            }
        }
    }

    fun connect(shouldCheckAuthToken: Boolean = true, setTimeOut: Boolean = false, connectionStatusCallback: ((ConnectionStatus) -> Unit)? = null) {
        val widgetConfig = chatViewModel.widgetConfig ?: return
        val widgetId = widgetConfig.widgetId ?: return

        if (shouldCheckAuthToken) {
            val isTokenValid = checkAuthTokenExpiry(setTimeOut)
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
                handleIncomingMessage(ws, text, domain, connectionStatusCallback)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handleSocketDown(chatViewModel.widgetConfig?.widgetId ?: "" , connectionStatusCallback)
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                connectionStatusCallback?.invoke(ConnectionStatus.Disconnected)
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
                "failure" -> handleAuthFailure(root)
                "open" -> handleOpenResponse(ws)
                "iq" -> IQEventHandler(ws, root)
                "message" -> onMessageEventHandler(root)
                "stream:error" -> streamErrorHandler(root)
            }
        } catch (e: Exception) {
            ErrorLog.logException(e, true)
        }
    }

}
