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
package com.evdevex.bolddeskandroidchatSDK.services

import android.util.Base64
import com.evdevex.bolddeskandroidchatSDK.enums.ChatFormsModuleEnum
import com.evdevex.bolddeskandroidchatSDK.enums.ChatStates
import com.evdevex.bolddeskandroidchatSDK.enums.MessageType
import com.evdevex.bolddeskandroidchatSDK.models.Message
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.w3c.dom.Element
import unnamed.NotificationType

class XmppServer(
    private val chatViewModel: ChatViewModel
) {
    /**
     * Coroutines start on the IO dispatcher; work that touches view model state switches to Main
     * explicitly.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    private var webSocket: WebSocket? = null
    /**
     * Cleared by both reset and disconnect, so a new connection sequence starts without auth
     * marked as sent.
     */
    private var isAuthSent = false
    private var userJID: String = ""
    private var conversationID: String = ""
    private var requesterId: String = ""
    private var isDisconnected = false
    private var isXMPPServerConnected = false
    private var allowSilentReconnect = false

    /**
     * A "fin" element ends a message archive query, so delivery and seen updates run and both
     * loading flags are cleared. This happens on the Main dispatcher because it writes view model
     * values.
     */
    private fun IQEventHandler(webSocket: WebSocket, rootNode: Element) {
        val queries = rootNode.getElementsByTagName("fin")
        if (queries.length > 0) {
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


    fun reconnect() {
        // reset must run first so the old socket is closed and isAuthSent is false before connect
        // begins a new sequence.
        reset();
        connect();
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
        val before = msgArchiveId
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
                    <before>$before</before>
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
        val base64encodedAuthMechanism =
            Base64.encodeToString(authString.toByteArray(Charsets.UTF_8), Base64.NO_WRAP);
        return base64encodedAuthMechanism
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
                    <chatdata xmlns="https://helpdesk.example/chat-data" format="none" type="1" requesterId="${requesterId}" />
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
            <chatdata xmlns="https://helpdesk.example/chat-data" format="none" type="1" requesterId="${requesterId}" />
            <request xmlns="urn:xmpp:receipts"/>
            <store xmlns="urn:xmpp:hints"/>
        </message>
    """.trimIndent();

        // Send both the forwarded message and the regular message
        webSocket?.send(forwardedMessage);  // Send forwarded message first
        webSocket?.send(messageStanza);     // Send regular message next
    }

    fun sendStickyButtonValueStanza(message: Message, isCarbonCopy: Boolean = false): String {
        // Returns "" when widgetConfig or its toJid is null, which forwardStickyButtonValueStanza
        // treats as a signal to stop.
        val toJid: String =   chatViewModel.widgetConfig?.toJid ?: return "";
        val toJID: String = toJid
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
            webSocket?.send(stanza)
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

        webSocket?.send(forwardedStanza);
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

}
