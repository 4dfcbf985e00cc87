/*
 * Checks that PreChatMappers.mapFields turns pre-chat fields, parsed from JSON with Gson, into UI
 * fields. Fields not visible to the user are dropped and placeholders are filled in through the
 * Context passed in. Validation and display-condition JSON strings are parsed, and default values
 * become the field text. Robolectric supplies the application Context the mapper needs.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import androidx.test.core.app.ApplicationProvider
import com.evdevex.bolddeskandroidchatSDK.viewmodel.PrechatFieldsTypeToken
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreChatMappersTest {
    /**
     * Builds one field object with the shared keys and appends json after them, so json must begin
     * with a key. A repeated key such as isDefaultField or fieldControlName appears twice, and the
     * assertions rely on the later value taking effect.
     */
    private fun field(id: Int, json: String) =
        """{"fieldId":$id,"labelForAgentPortal":"Field $id","apiName":"f$id","isDefaultField":false,
           "fieldControlName":"textbox",$json}"""

    @Test
    fun mapsApiFieldsToUiFieldsWithLocalizedPlaceholders() {
        // Four fields: 1 is a default field with a widget label and default value, 2 is hidden, 3
        // is a decimal with min and max validation in an escaped JSON string, and 4 has unparsable
        // validation, a widget placeholder and a display condition whose type and operator are
        // JSON null.
        val json = "[" + listOf(
            field(1, """"labelForChatWidget":"Email","isDefaultField":true,"defaultValue":"a@b.c""""),
            field(2, """"visibleToUser":false"""),
            field(3, """"fieldControlName":"decimal","additionalFieldValidation":"{\"minValue\":1,\"maxValue\":5}""""),
            field(4, """"additionalFieldValidation":"not json","placeholderForChatWidget":"Your city","displayCondition":
                "{\"condition\":\"and\",\"rules\":[{\"type\":null,\"field\":\"f1\",\"value\":[\"x\"],\"operator\":null}]}""""),
        ).joinToString(",") + "]"
        // PrechatFieldsTypeToken gives Gson the generic list type, so it can build a
        // List<PreChatFormField>.
        val api: List<PreChatFormField> = Gson().fromJson(json, PrechatFieldsTypeToken().type)

        val ui = PreChatMappers.mapFields(api, ApplicationProvider.getApplicationContext())

        // Field 2 is gone because visibleToUser is false, and the others keep their input order.
        assertEquals(listOf(1, 3, 4), ui.map { it.id })
        // a default field without placeholders gets the custom format with its label
        assertEquals("Enter your email", ui[0].placeholder)
        assertEquals("a@b.c", ui[0].text)
        // Field 3 is a decimal control, so it gets the number prompt rather than a placeholder
        // built from its label.
        assertEquals("Enter a number", ui[1].placeholder)
        // The validation string is parsed into AdditionalFieldValidation, with the JSON integers 1
        // and 5 read as 1.0 and 5.0.
        assertEquals(AdditionalFieldValidation(maxValue = 5.0, minValue = 1.0), ui[1].additionalFieldValidation)
        // malformed validation JSON is dropped, the widget placeholder wins
        assertNull(ui[2].additionalFieldValidation)
        assertEquals("Your city", ui[2].placeholder)
        // Field 4 has no labelForChatWidget, so its label falls back to labelForAgentPortal.
        assertEquals("Field 4", ui[2].label)
        // a rule key sent as JSON null reads as empty, and the condition is kept
        assertEquals(DisplayConditionRule("", "f1", listOf("x"), ""), ui[2].displayCondition!!.rules.single())
    }
}
