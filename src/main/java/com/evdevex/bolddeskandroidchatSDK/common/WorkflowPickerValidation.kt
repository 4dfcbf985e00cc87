package com.evdevex.bolddeskandroidchatSDK.common

import android.content.Context
import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.models.FormDetails

/**
 * Checks a picker selection against the form: a required form needs a selection, and the number
 * of chosen items must lie within the form's range (validate min/max). Returns the result and the
 * error text (the form's own error message when it has one), or true and "".
 */
fun validateWorkflowPickerInput(
    context: Context,
    selectedItems: List<DropdownItemModel>,
    formDetails: FormDetails
): Pair<Boolean, String> {
    val count = selectedItems.size
    val min = formDetails.validate?.min?.toIntOrNull()
    val max = formDetails.validate?.max?.toIntOrNull()
    val error = when {
        count == 0 && formDetails.isRequired != false ->
            if (formDetails.fieldValueType == "list-multi") context.getString(R.string.select_from_below_multiple)
            else context.getString(R.string.select_one_from_below)
        min != null && count in 1 until min -> context.getString(R.string.select_at_least, min)
        max != null && count > max -> context.getString(R.string.select_at_most, max)
        else -> return true to ""
    }
    return false to (formDetails.validate?.customErrorMsg?.takeIf { it.isNotBlank() } ?: error)
}
