/*
 * Composable for multi-line text input that passes its value, change callback, error flag, error
 * message and modifier unchanged to BaseValidatedTextField.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun TextAreaFieldView(
    value : String?,
    onValueChange : (String) -> Unit,
    placeholder: String? = null,
    errorMessage: String? = null,
    isError: Boolean = false,
    modifier: Modifier = Modifier
) {
    BaseValidatedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder ?: "",
        modifier = modifier,
        isError = isError,
        true,
        errorMessage = errorMessage
    )
}
