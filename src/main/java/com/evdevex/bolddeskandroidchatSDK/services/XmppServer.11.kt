/*
 * Keeps the chat user's identity in step with incoming field-update stanzas, and builds escaped
 * XML and form-encoded fragments for outgoing data. When an update carries a requester ID or a
 * conversation-target ID, the class stores it in memory and persists it through
 * WidgetStorageManager on the IO dispatcher. If the target's local part differs from the current
 * JID, it disconnects, reconnects on the main dispatcher and then resyncs the archive. userJID,
 * requesterId and requesterType are shared state that only this class writes. Delivery-status
 * changes are applied to a copy of the message and posted to the main dispatcher.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.common.ErrorLog
import com.evdevex.bolddeskandroidchatSDK.enums.ConnectionStatus
import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.enums.RequesterType
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.models.FieldInfo
import com.evdevex.bolddeskandroidchatSDK.models.Message
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.w3c.dom.Element

class XmppServer(
    val chatViewModel: ChatViewModel,
    private val scope: CoroutineScope
) {
    /**
     * Holds the form "local@domain". The part before "@" is compared with chatConversationToId,
     * and the domain is kept when the local part is replaced.
     */
    var userJID: String = ""
        private set
    var requesterId: String = ""
        private set
    private var requesterType = 0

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
                            try {
                                disconnect()
                                connect(false, true) { status ->
                                    when (status) {
                                        ConnectionStatus.Connected -> {
                                            getArchivedMessagesOnSync("", false, "before")
                                        }
                                        else -> {}
                                    }
                                }
                            } catch (e: Exception) {
                                ErrorLog.logException(e, true)
                            }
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

    private fun updateDeliverySeenStatusLambda(currentMessage: Message, index: Int, status: DeliveryStatus): Job {
        // copy leaves the original message untouched and changes only deliveryStatus. The returned
        // Job lets callers wait for or cancel the main-thread update at index.
        val updatedMessage = currentMessage.copy(
            deliveryStatus = status
        )
        return scope.launch(Dispatchers.Main) {
            updateMessageStatus(this@XmppServer, index, updatedMessage)
        }
    }


    /**
     * getAttribute returns "" for a missing attribute, and this maps that to null, so absent and
     * empty attributes are handled the same way.
     */
    private fun getFormDetailsAttr(element: Element, name: String) = element.getAttribute(name).takeIf { it.isNotEmpty() }
    /**
     * Searches all descendants, not only direct children, and takes the first match in document
     * order. Returns null when there is no match or the node is not an Element.
     */
    private fun getFormDetailsChild(parent: Element, name: String): Element? = parent.getElementsByTagName(name).item(0) as? Element
    private fun getFormDetailsChildText(parent: Element, name: String): String? = getFormDetailsChild(parent, name)?.textContent?.takeIf { it.isNotEmpty() }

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
