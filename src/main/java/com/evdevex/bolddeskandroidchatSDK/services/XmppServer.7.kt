/*
 * Turns an XMPP form stanza, already parsed into DOM elements, into a FormDetails model for the
 * chat view model's UI. Everything happens in getFormDetails: it finds the form field, turns its
 * option elements into DropdownItemModel entries, and returns early for the AI module. Otherwise
 * it reads validation rules, workflow type, masking, scheduler, file-type and contact-form
 * settings. Whether the form was already submitted depends on the current message list, taken from
 * the caller or from the view model. The only state kept between calls is conversationID, which
 * gates the dropdown API URL.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.enums.CTATypeEnum
import com.evdevex.bolddeskandroidchatSDK.enums.ChatFormsModuleEnum
import com.evdevex.bolddeskandroidchatSDK.enums.ChatWorkflowBlockSubType
import com.evdevex.bolddeskandroidchatSDK.enums.ChatWorkflowBlockType
import com.evdevex.bolddeskandroidchatSDK.enums.MessageType
import com.evdevex.bolddeskandroidchatSDK.enums.UserType
import com.evdevex.bolddeskandroidchatSDK.models.CtaButton
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.models.FormDetails
import com.evdevex.bolddeskandroidchatSDK.models.Message
import com.evdevex.bolddeskandroidchatSDK.models.Scheduler
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import java.util.Locale
import org.json.JSONObject
import org.w3c.dom.Element

/**
 * Keeps the chat view model so that message history can be read when no message list is passed in.
 */
class XmppServer(internal val chatViewModel: ChatViewModel) {
    
    /**
     * Used together with the field's var attribute to build the dropdown suggestions URL; while it
     * is empty, apiURL stays null.
     */
    private var conversationID: String = ""
    
     /**
      * Returns null when the stanza has no field element, or, outside the AI module, when the
      * field has no chatfielddata child. Passing currentMessagesList lets a caller check
      * submission state against a list other than the view model's messages.
      */
     private fun getFormDetails(msgElement: Element, mod: ChatFormsModuleEnum, chatData: Element, isArchived: Boolean, currentMessagesList: List<Message>? = null): FormDetails? {
        val xEl = getFormDetailsChild(msgElement, "x")
        
        // Field either a direct child of <message>, or inside <x>
        val fieldEl = getFormDetailsChild(msgElement, "field") ?: xEl?.let { getFormDetailsChild(it, "field") } ?: return null
        
        val msgId = getFormDetailsAttr(msgElement, "id") ?: ""
        
        // Options -> DropdownItemModel
        val optionsEl = fieldEl.getElementsByTagName("option")
        
        // Pre-determine workflow type for CTA handling
        val chatFieldDataForType = getFormDetailsChild(fieldEl, "chatfielddata")
        // The workflow type is read here, before the options are built, because it decides whether
        // each option's action attribute is parsed; the later chatfielddata lookup comes after the
        // options loop.
        val typeStrForCTA = chatFieldDataForType?.let { getFormDetailsAttr(it, "type") }
        val typeForCTA = ChatWorkflowBlockType.from(typeStrForCTA)

         // Options stay null when the field has no option descendants, and also when none of them
         // yields a model, because of the takeIf below.
         val options: List<DropdownItemModel>? = if (optionsEl.length == 0) null else {
            (0 until optionsEl.length).mapNotNull { i ->
                (optionsEl.item(i) as? Element)?.let { optionEl ->
                    val label = getFormDetailsAttr(optionEl, "label").orEmpty()
                    val value = getFormDetailsChild(optionEl, "value")?.textContent.orEmpty()
                    val title = getFormDetailsAttr(optionEl, "title")
                    val description = getFormDetailsAttr(optionEl, "description")
                    val imageUrl = getFormDetailsAttr(optionEl, "imageurl")
                    
                    // Extract CTA buttons
                    val callToActionButtons = mutableListOf<CtaButton>()
                    // getElementsByTagName searches every descendant, so optionBtn elements nested
                    // deeper inside the option are collected too.
                    val optionBtnElements = optionEl.getElementsByTagName("optionBtn")
                    for (j in 0 until optionBtnElements.length) {
                        val optionBtnEl = optionBtnElements.item(j) as? Element
                        if (optionBtnEl != null) {
                            val btnLabel = getFormDetailsAttr(optionBtnEl, "label").orEmpty()
                            val btnUrl = getFormDetailsAttr(optionBtnEl, "url").orEmpty()
                            // A button is kept only when both its label and its url are non-empty;
                            // a button with just a label is dropped.
                            if (btnLabel.isNotEmpty() && btnUrl.isNotEmpty()) {
                                callToActionButtons.add(CtaButton(label = btnLabel, url = btnUrl))
                            }
                        }
                    }
                    
                    // The action attribute only matters for SendTextMessage blocks, so for every
                    // other type ctaAction is null.
                    val ctaActionString = if (typeForCTA == ChatWorkflowBlockType.SendTextMessage) getFormDetailsAttr(optionEl, "action") else null
                    val ctaAction: CTATypeEnum? = if (typeForCTA == ChatWorkflowBlockType.SendTextMessage) CTATypeEnum.from(ctaActionString) else null
                    
                    // An empty button list is stored as null, so consumers see either null or at
                    // least one CtaButton.
                    DropdownItemModel(imageUrl = imageUrl.orEmpty(), title = title, description = description, label = label, value = value, callToActionButtons = callToActionButtons.ifEmpty { null }, action = ctaAction)
                }
            }.takeIf { it.isNotEmpty() }
        }
         
         // Derive API name from field "var" attribute if available
        val apiName =  getFormDetailsAttr(fieldEl, "var").orEmpty()

         val workflowId = getFormDetailsAttr(chatData, "workflowId").orEmpty()
         val ruleId = getFormDetailsAttr(chatData, "ruleId").orEmpty()

         val messagesList = currentMessagesList ?: chatViewModel.messages.toList()
         // ChatStates entries do not count, so a history holding only chat states is treated as
         // having no real messages.
         val hasMessageExceptHistory = messagesList.any { it.type != MessageType.ChatStates }
        
        if (mod == ChatFormsModuleEnum.AI) {
            // For AI forms only the options, structure and API name are filled in. The form counts
            // as submitted only when real messages exist and the chat is archived.
            return FormDetails(options = options, structure = getFormDetailsAttr(fieldEl, "type").orEmpty(), isFormSubmitted = if (hasMessageExceptHistory) isArchived else false, apiName = apiName, formsModule = mod)
        }
         
        // Validation
        val validateEl = getFormDetailsChild(fieldEl, "validate")
        // Validate is built only when a validate element exists; min and max come from a range
        // child and stay null without one.
        val validate = validateEl?.let {
            val rangeEl = getFormDetailsChild(validateEl, "range")
            FormDetails.Validate(
                min = rangeEl?.let { r -> getFormDetailsAttr(r, "min") },
                max = rangeEl?.let { r -> getFormDetailsAttr(r, "max") },
                regex = getFormDetailsChildText(validateEl, "regex")
            )
        }
         
         // Chat field data contains the workflow type
        val chatFieldData = getFormDetailsChild(fieldEl, "chatfielddata") ?: return null
        val typeStr = getFormDetailsAttr(chatFieldData, "type")
        val type = ChatWorkflowBlockType.from(typeStr)

         // Description: message body for text messages, otherwise the desc element
        val descString = if (type == ChatWorkflowBlockType.SendTextMessage) getFormDetailsChildText(msgElement, "body").orEmpty() else if (xEl != null) getFormDetailsChildText(xEl, "desc") ?: getFormDetailsChildText(fieldEl, "desc").orEmpty() else getFormDetailsChildText(fieldEl, "desc").orEmpty()
        
        // Create a temporary message to process files using getFilesFromStanza
        val tempMessage = Message(
            text = descString,
            userType = UserType.Agent
        )
        
        // The description goes through getFilesFromStanza inside a throwaway agent message, and
        // only the resulting text is kept.
        val processedMessage = getFilesFromStanza(msgElement, tempMessage)
        val desc = processedMessage.text ?: ""
        
        val subType = ChatWorkflowBlockSubType.from(getFormDetailsAttr(chatFieldData, "sub_type"))

        val placeholder = getFormDetailsAttr(chatFieldData, "placeholder").orEmpty()

        // The field is masked when either the chat data's masked attribute or the field data's
        // mask attribute equals "true", ignoring case. A missing attribute counts as not masked.
        val isMaskedFromChatData = getFormDetailsAttr(chatData, "masked")?.equals("true", ignoreCase = true)
        val isMaskedFromChatField = getFormDetailsAttr(chatFieldData, "mask")?.equals("true", ignoreCase = true)
        val isMasked = isMaskedFromChatData == true || isMaskedFromChatField == true

        // Required - check presence of <required> element
        var required = fieldEl.getElementsByTagName("required").length > 0

         // Extract format details from chat field data
        val formatId = getFormDetailsAttr(chatFieldData, "formatid")?.toIntOrNull()
        val hideIcon = getFormDetailsAttr(chatFieldData, "hideicon")
        val customErrorMsg = getFormDetailsAttr(chatFieldData, "errormsg")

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
         val errorEl = getFormDetailsChild(msgElement, "error")
         // Takes the text of error/text under the message; when either element is missing, the
         // result is an empty string.
         val errorMessage = (errorEl?.let { errEl ->
            getFormDetailsChild(errEl, "text")?.textContent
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
            
            scheduler = Scheduler(btntxt = btntxt, url = schedulerURL)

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
        var contactFormBtnText2: String? = null
        var contactFormId: String? = null
        var contactFormOpt: String? = null
        // Each contact form attribute becomes null when it is missing or empty, because
        // getAttribute's empty result is filtered by takeIf.
        if (type == ChatWorkflowBlockType.ContactForm) {
            val contactFormEl = xEl?.let { xEl.getElementsByTagName("contactform").item(0) as? Element }
            contactFormBtnText = contactFormEl?.getAttribute("btntxt")?.takeIf { it.isNotEmpty() }
            contactFormBtnText2 = contactFormEl?.getAttribute("subbtntxt")?.takeIf { it.isNotEmpty() }
            contactFormId = contactFormEl?.getAttribute("id")?.takeIf { it.isNotEmpty() }
            contactFormOpt = contactFormEl?.getAttribute("fileopt")?.takeIf { it.isNotEmpty() }
        }
         // Create FormDetails object
        return FormDetails(
            apiName = apiName,
            isRequired = required,
            desc = desc,
            type = type,
            subType = subType,
            placeholder = placeholder,
            ruleId = ruleId,
            workflowId = workflowId,
            formsModule = mod,
            errorMessage = errorMessage,
            isMasked = isMasked,
            isFormSubmitted = isFormSubmitted,
            validate = updatedValidate,
            options = options,
            apiURL = apiURL,
            structure = getFormDetailsAttr(fieldEl, "type").orEmpty(),
            scheduler = scheduler,
            allowedFiles = allowedFileTypes,
            contactFormBtnText = contactFormBtnText,
            contactFormBtnText2 = contactFormBtnText2,
            contactFormId = contactFormId,
            contactFormOpt = contactFormOpt
        )
    }

}
