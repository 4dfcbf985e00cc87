/*
 * Wraps MultiSelectDropdownField, merging selection and validation into one callback and negating
 * the validity and disabled flags before passing them on.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel

@Composable
fun MultiSelectDropdownWidget(placeholder: String, selectedItems: List<DropdownItemModel>, onSelected: (List<DropdownItemModel>) -> Unit, fetchItems: suspend (String) -> List<DropdownItemModel>, onValidate: ((List<DropdownItemModel>) -> Boolean)? = null, isValid: Boolean = true, errorMessage: String? = null, isDisabled: Boolean = false, modifier: Modifier = Modifier) {
    // Forwards the new selection and then runs the optional validator on it
    val selectionChanged = remember(onSelected, onValidate) {
        { it: List<DropdownItemModel> ->
            onSelected(it)
            onValidate?.invoke(it)
            // The validator's Boolean result is dropped, so the lambda returns Unit.
            Unit
        }
    }
    // With the defaults isValid true and isDisabled false, the field receives false and true.
    MultiSelectDropdownField(placeholder, selectedItems, selectionChanged, fetchItems, !isValid, errorMessage, !isDisabled, modifier)
}
