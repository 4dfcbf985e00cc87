package com.evdevex.bolddeskandroidchatSDK.common

import android.content.Context
import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.models.FieldValueDetails

/**
 * Text shown for a submitted form value: "Skipped" for a skipped field, the labels of the chosen
 * items for a picker, otherwise the value itself.
 */
fun convertFieldValuesToText(context: Context, fieldValueDetails: FieldValueDetails): String {
    if (fieldValueDetails.fieldValueType == "skipped") return context.getString(R.string.skipped)
    val picked = fieldValueDetails.pickerValue
    if (!picked.isNullOrEmpty()) return picked.joinToString(", ") { it.displayName }
    return fieldValueDetails.value
}
