/*
 * Builds an XMPP chat stanza that carries one form field answer, and sends it over a WebSocket.
 * sendFieldValueMessage reads the recipient JID from the widget config in chatViewModel, along
 * with the stored user JID, conversation ID and requester ID. Each of those lateinit fields must
 * be assigned before the call, or reading it throws. The method escapes the field details and
 * picks attributes and value elements from the field type and form subtype. It then assembles the
 * message with optional attachment and chat metadata, and sends it together with a forwarded copy
 * addressed to the user's own JID.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.enums.ChatAppID
import com.evdevex.bolddeskandroidchatSDK.enums.ChatWorkflowBlockSubType
import com.evdevex.bolddeskandroidchatSDK.enums.MessageType
import com.evdevex.bolddeskandroidchatSDK.models.FieldValueDetails
import com.evdevex.bolddeskandroidchatSDK.models.IFile
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import okhttp3.WebSocket

class XmppServer {    
    /**
     * Source of widgetConfig, whose toJid decides whether anything is sent at all.
     */
    internal lateinit var chatViewModel: ChatViewModel
    /**
     * Every send goes through a safe call, so while this is null both stanzas are silently
     * dropped.
     */
    private var webSocket: WebSocket? = null
    /**
     * Interpolated unescaped into the from and to attributes of both stanzas.
     */
    private lateinit var userJID: String
    private lateinit var conversationID: String
    private lateinit var requesterId: String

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
        val localToJID = chatViewModel.widgetConfig?.toJid ?: return
        val toJID = localToJID
    
        val fvType = xmlEscape(fieldValueDetails.fieldValueType)
        // A Boolean needs no escaping, so it becomes the literal text true or false in the
        // ismasked attribute.
        val isMasked = if (fieldValueDetails.isMasked) "true" else "false"
        val formMsgId = xmlEscape(fieldValueDetails.formMsgId)
        val ruleId = xmlEscape(fieldValueDetails.ruleId)
        val workflowId = xmlEscape(fieldValueDetails.id)
        val mod = xmlEscape(fieldValueDetails.mod?.value)
        val typeCode = xmlEscape(MessageType.FieldValues.value.toString())
        val requester = xmlEscape(this.requesterId)
        val conversationID = xmlEscape(this.conversationID)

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
                    pickerFieldValues.joinToString(separator = "") { "<value>${xmlEscape(it.value)}</value>" }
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
            < file disposition="${xmlEscape(fileInput.disposition)}" xmlns="https://www.bolddesk.com/attachments">
                <media-type>${xmlEscape(fileInput.mediaType)}</media-type>
                <name>${xmlEscape(fileInput.name)}</name>
                <size>${fileInput.size}</size>
                <source-id>${xmlEscape(fileInput.CID)}</source-id>
                <target>${xmlEscape(fieldValueDetails.value)}</target>
            < /file>
        </attachments>
        """.trimIndent(),
                        )
                    }

                // The escaped local conversationID shadows the field here.
                sb.appendLine("    <thread>$conversationID</thread>")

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
}
