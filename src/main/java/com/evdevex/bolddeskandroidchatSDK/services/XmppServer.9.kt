/*
 * Turns inbound XML field elements into FieldValueDetails and sends outbound XMPP stanzas over a
 * WebSocket. There are three kinds: a field-values reply for a carousel choice, a carbon-sent copy
 * that wraps that reply, and a message-archive query for one thread. The builders read shared
 * state (userJID, conversationID, requesterId and webSocket), so these must be assigned before any
 * builder runs. sendAIResponseStanza returns its XML so that forwardAIResponseStanza can wrap the
 * same text without rebuilding it.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.enums.ChatFormsModuleEnum
import com.evdevex.bolddeskandroidchatSDK.enums.ChatWorkflowBlockSubType
import com.evdevex.bolddeskandroidchatSDK.enums.MessageType
import com.evdevex.bolddeskandroidchatSDK.models.CarouselItem
import com.evdevex.bolddeskandroidchatSDK.models.CtaButton
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.models.FieldValueDetails
import com.evdevex.bolddeskandroidchatSDK.models.Message
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import java.time.Instant
import java.util.UUID
import okhttp3.WebSocket
import org.w3c.dom.Element

// Builds field-value details from an XML message, and builds the XMPP stanzas for AI responses
// and archive (MAM) sync requests.
class XmppServer(
    internal val chatViewModel: ChatViewModel
) {

    /**
     * Goes in the from attribute of replies and in both from and to of the carbon copy. Because it
     * is lateinit, reading it before it is assigned throws.
     */
    private lateinit var userJID: String
    /**
     * Sent as the <thread> of replies and as the "thread" filter value of archive queries.
     */
    private lateinit var conversationID: String
    private lateinit var requesterId: String
    /**
     * While this is null, every send does nothing, but the builders still produce and return XML.
     */
    private var webSocket: WebSocket? = null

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
        val masked1 = fieldElem.getAttribute("masked") ?: ""
        val masked2 = fieldElem.getAttribute("ismasked") ?: ""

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
                // gets the deskName "42".
                val deskName = if (rawLabel.isNullOrBlank()) id else rawLabel.trim()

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
                        ctaButtons.add(CtaButton(label = label, url = url))
                    }
                }

                list.add(
                    DropdownItemModel(
                        img = imgAttr,
                        title = rawLabel,
                        desc = descAttr,
                        deskName = deskName,
                        id = id,
                        ctaButton = if (ctaButtons.isNotEmpty()) ctaButtons else null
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
            workflowId = workflowId,
            value = text,
            isMasked = masked1.equals("true", true) || masked2.equals("true", true),
            formMsgId = formMsgId,
            mod = mod,
            pickerValue = pickerValue,
            subType = ChatWorkflowBlockSubType.from(fieldChatData?.getAttribute("sub_type"))
        )
    }

    /**
     * Returns an empty string when fieldValueDetails or toJid is missing, when userJID is empty,
     * or when the first picker item is not a CarouselItem. Only that first item is sent. With
     * isCarbonCopy set, the stanza is built and returned but not sent.
     */
    fun sendAIResponseStanza(message: Message, isCarbonCopy: Boolean = false): String {
        if (message.fieldValueDetails == null) return ""

        val toJID = chatViewModel.widgetConfig?.toJid ?: return ""
        if (userJID.isEmpty()) return ""

        val apiName = message.fieldValueDetails.apiName
        val pickerValue = message.fieldValueDetails.pickerValue
        val items = pickerValue?.firstOrNull()
        if (items !is CarouselItem) return ""

        val displayName = escapeXmlAttr(items.displayName)
        val valueId = escapeXmlText(items.id)
        val formMsgIdAttr = escapeXmlAttr(message.fieldValueDetails.formMsgId.orEmpty())
        val fieldType = escapeXmlAttr(message.fieldValueDetails.fieldValueType.orEmpty())
        val inputVarRaw = apiName?.takeIf { it.isNotEmpty() } ?: ""
        // When apiName is null or empty, the var attribute is left out completely instead of being
        // written as var=''.
        val varAttr = if (inputVarRaw.isNotEmpty()) " var='${escapeXmlAttr(inputVarRaw)}'" else ""
        val threadId = escapeXmlText(conversationID)
        val modValue = message.fieldValueDetails.mod?.value ?: ""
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
        val start = queryValue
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
                            <value>$start</value>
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
                        <$dir>$start</$dir>
                    </set>
                </query>
            </iq>
            """.trimIndent()
        }
        // Each branch closes x, query and iq, so only a complete IQ reaches the socket.
        webSocket?.send(mamIQ)
    }

}
