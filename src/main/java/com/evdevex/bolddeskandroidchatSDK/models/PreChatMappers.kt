/*
 * Turns API pre-chat field definitions into UI field models that the chat form can render. Hidden
 * fields are dropped, and each remaining field has its JSON validation and display-condition
 * strings parsed through one shared Gson. Each field then gets a label and a localized
 * placeholder, and its text is seeded from any default value. The Gson instance is created on
 * first use and reused on every later call.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.evdevex.bolddeskandroidchatSDK.R

object PreChatMappers {
    // Lazily built Gson with a custom deserializer for DisplayConditionRule
    private val gson: Gson by lazy {
        // The DisplayConditionRule adapter takes effect wherever Gson meets that type while
        // parsing the display-condition JSON.
        GsonBuilder()
            .registerTypeAdapter(DisplayConditionRule::class.java, DisplayConditionRuleDeserializer())
            .create()
    }

    /**
     * Placeholder strings come from the passed context, so the caller decides the locale.
     */
    fun mapFields(apiFields: List<PreChatFormField>, localizedContext: Context): List<PreChatUiField> {
        // A null visibleToUser keeps the field, and only an explicit false drops it. Malformed
        // JSON in either string becomes null instead of throwing, so one bad field never aborts
        // the mapping.
        return apiFields
            .filter { it.visibleToUser != false }
            .map { api ->
            // Parse additionalFieldValidation (JSON string) to AdditionalFieldValidation using Gson
            val additionalValidation = api.additionalFieldValidation?.takeIf { it.isNotBlank() }?.let { raw ->
                runCatching { gson.fromJson(raw, AdditionalFieldValidation::class.java) }.getOrNull()
            }

            // Parse displayCondition (JSON string) to DisplayCondition using Gson
            val displayCondition = api.displayCondition?.takeIf { it.isNotBlank() }?.let { raw ->
                runCatching { gson.fromJson(raw, DisplayCondition::class.java) }.getOrNull()
            }

            // Label selection: prefer labelForChatWidget, then labelForAgentPortal
            val label = api.labelForChatWidget ?: api.labelForAgentPortal

            // Placeholder mapping by fieldControlName
            val placeholderMap = mapOf(
                "url" to localizedContext.getString(R.string.enter_url),
                "numeric" to localizedContext.getString(R.string.enter_numeric_value),
                "decimal" to localizedContext.getString(R.string.enter_numeric_value),
                "dropdown" to localizedContext.getString(R.string.select_text),
                "multiselect" to localizedContext.getString(R.string.select_one_or_more_values)
            )

            // Default fields skip blank values through three placeholder sources, then the
            // control-name map. A default "Email" text field with none of these gets the custom
            // format filled with "email".
            val placeholder = if (api.isDefaultField) {
                api.placeholderForChatWidget?.takeIf { it.isNotBlank() }
                    ?: api.placeholderForCustomerPortal?.takeIf { it.isNotBlank() }
                    ?: api.placeholderForAgentPortal?.takeIf { it.isNotBlank() }
                    ?: (placeholderMap[api.fieldControlName]
                        ?: String.format(localizedContext.getString(R.string.bcform_custom_placeholder), label.lowercase()))
            } else {
                // Non-default fields check only the chat-widget placeholder. For example, a
                // "decimal" field with a blank one falls to enter_numeric_value.
                api.placeholderForChatWidget?.takeIf { it.isNotBlank() }
                    ?: placeholderMap[api.fieldControlName]
                    ?: localizedContext.getString(R.string.text_box_placeholder)
            }

            val field = PreChatUiField(
                id = api.fieldId,
                label = label,
                placeholder = placeholder,
                apiName = api.apiName,
                fieldControlName = api.fieldControlName,
                regex = api.regex,
                customErrorMessage = api.customErrorMessage,
                noteMessage = api.noteMessage,
                additionalFieldValidation = additionalValidation,
                defaultValue = api.defaultValue,
                displayCondition = displayCondition
            )

            // Seed initial text from the default value
            if (!api.defaultValue.isNullOrBlank()) {
                // Blank defaults leave the field's text untouched.
                field.text = api.defaultValue
            }

            // Output keeps the input order, minus hidden fields.
            field
        }
    }
}
