/*
 * Builds a DisplayConditionRule from JSON by hand, so a rule whose value is either one primitive
 * or an array still ends up with a list of strings. deserialize reads type, field and operator,
 * giving an empty string for any missing or JSON-null key. It then hands the value element to
 * toStringList.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

internal class DisplayConditionRuleDeserializer : JsonDeserializer<DisplayConditionRule> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DisplayConditionRule {
        val obj = json.asJsonObject

        val type: String = obj.get("type")?.takeUnless { it.isJsonNull }?.asString ?: ""
        val field: String = obj.get("field")?.takeUnless { it.isJsonNull }?.asString ?: ""
        val operator: String = obj.get("operator")?.takeUnless { it.isJsonNull }?.asString ?: ""

        val values: List<String> = toStringList(obj.get("value"))

        return DisplayConditionRule(
            type = type,
            field = field,
            value = values,
            operator = operator
        )
    }

    // Turns a JSON array or a single primitive into a list of strings
    private fun toStringList(el: JsonElement?): List<String> = when {
        // A missing or JSON-null value gives an empty list, never null.
        el == null || el.isJsonNull -> emptyList()
        // Each item is stringified by kind, so [1, true, "a"] becomes ["1", "true", "a"], while
        // nested arrays or objects keep their JSON text.
        el.isJsonArray -> el.asJsonArray.map { e ->
            when {
                e.isJsonPrimitive && e.asJsonPrimitive.isBoolean -> e.asBoolean.toString()
                e.isJsonPrimitive && e.asJsonPrimitive.isNumber -> e.asNumber.toString()
                e.isJsonPrimitive && e.asJsonPrimitive.isString -> e.asString
                else -> e.toString()
            }
        }
        // A lone primitive becomes a one-item list, so "x" and ["x"] read the same.
        el.isJsonPrimitive -> {
            val p = el.asJsonPrimitive
            when {
                p.isBoolean -> listOf(p.asBoolean.toString())
                p.isNumber -> listOf(p.asNumber.toString())
                p.isString -> listOf(p.asString)
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
}
