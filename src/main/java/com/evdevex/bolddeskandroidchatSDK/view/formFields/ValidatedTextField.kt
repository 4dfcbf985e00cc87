/*
 * Text inputs of the pre-chat form. BaseValidatedTextField draws an outlined field with a red
 * border and message below it when isError is set; when it gains focus it waits for the keyboard
 * and scrolls itself into view, and a tap on its message area focuses the input. The single-line,
 * numeric and decimal fields wrap it; the numeric ones refuse keystrokes that cannot form a number
 * and accept a minus sign only when the lower bound allows negatives.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import kotlinx.coroutines.launch

/**
 * Draws a controlled field. It shows value, or an empty string when value is null, and passes each
 * edit to onValueChange unchanged, so the text changes only when the caller feeds the new text
 * back as value. isMultiLine turns off singleLine and sets at least 3 lines and 96dp of height.
 * Otherwise the field is one line with a 48dp minimum height.
 */
@Composable
fun BaseValidatedTextField(
    value: String?,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    isMultiLine: Boolean = false,
    errorMessage: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    // The scope belongs to this composition, so focus and scroll coroutines started from the
    // callbacks are cancelled when the field leaves the screen.
    val scope = rememberCoroutineScope()
    // Remembered so that the requester attached through focusRequester below is the same one the
    // column's click handler uses on later recompositions.
    val focusRequester = remember { FocusRequester() }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // The bring-into-view requester sits on the Column, not on the input, so scrolling reveals the
    // error message under the field as well. The clickable has no indication, so a tap shows no
    // ripple.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .bringIntoViewRequester(bringIntoViewRequester)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // A tap anywhere in the column, such as the error message or the top padding, runs
                // requestFocusAfterDelay on the field in a coroutine.
                scope.launch { requestFocusAfterDelay(focusRequester) }
            }
    ) {
        // The text field's own isError gives the red border even when no message is shown below.
        OutlinedTextField(
            value = value ?: "",
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (isMultiLine) 96.dp else 48.dp)
                .focusRequester(focusRequester)
                .onFocusChanged { if (it.isFocused) scope.launch { bringIntoViewAfterDelay(bringIntoViewRequester) } },
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = ColorTheme.textPrimary),
            placeholder = { Text(placeholder, style = MaterialTheme.typography.bodyMedium.copy(color = ColorTheme.textPlaceholder)) },
            isError = isError,
            singleLine = !isMultiLine,
            minLines = if (isMultiLine) 3 else 1,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            shape = RoundedCornerShape(8.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = ColorTheme.bgPrimary,
                unfocusedContainerColor = ColorTheme.bgPrimary,
                errorContainerColor = ColorTheme.bgPrimary,
                focusedBorderColor = ColorTheme.actionColorPrimaryBg,
                unfocusedBorderColor = ColorTheme.borderPrimary,
                errorBorderColor = ColorTheme.textErrorPrimary,
                cursorColor = ColorTheme.actionColorPrimaryBg
            )
        )
        // The message needs both isError and a non-empty errorMessage; isError with a null or
        // empty message gives only the red border.
        if (isError && !errorMessage.isNullOrEmpty()) {
            Text(
                text = errorMessage,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodySmall.copy(color = ColorTheme.textErrorPrimary)
            )
        }
    }
}

/**
 * Plain text keyboard, one line, and no filtering of keystrokes.
 */
@Composable
fun SingleLineTextField(
    value: String?,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isError: Boolean = false,
    errorMessage: String? = null
) {
    BaseValidatedTextField(value, onValueChange, placeholder, isError = isError, errorMessage = errorMessage)
}

/**
 * Example: "", "-", "12" and "-5" match "-?\d*", but typing "." after "12" gives "12.", which
 * fails, so that keystroke is dropped.
 */
@Composable
fun NumericTextField(
    value: String?,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isError: Boolean = false,
    errorMessage: String? = null,
    minValue: String? = null,
    maxValue: String? = null
) {
    NumberTextField(value, onValueChange, placeholder, isError, errorMessage, minValue, maxValue, Regex("-?\\d*"), KeyboardType.Number)
}

/**
 * Example: "3.", ".5" and "-." match, but "1.2." fails on the second dot and is dropped.
 */
@Composable
fun DecimalTextField(
    value: String?,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isError: Boolean = false,
    errorMessage: String? = null,
    minValue: String? = null,
    maxValue: String? = null
) {
    NumberTextField(value, onValueChange, placeholder, isError, errorMessage, minValue, maxValue, Regex("-?\\d*\\.?\\d*"), KeyboardType.Decimal)
}

/**
 * Passes on only text that matches pattern; a leading minus needs a negative or absent minValue,
 * or a negative maxValue. The range itself is checked by the form's validation.
 */
@Composable
private fun NumberTextField(
    value: String?,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isError: Boolean,
    errorMessage: String?,
    minValue: String?,
    maxValue: String?,
    pattern: Regex,
    keyboardType: KeyboardType
) {
    // A minValue that does not parse as a number counts as no lower bound, which allows negatives.
    val min = minValue?.toDoubleOrNull()
    // Example: min "5" and max "10" give false, so "-" is refused. Min "-3" gives true. Min "5"
    // with max "-1" gives true through the max. An absent or unparsable max counts as 0.0, which
    // never allows negatives by itself.
    val allowsNegative = min == null || min < 0 || (maxValue?.toDoubleOrNull() ?: 0.0) < 0
    // When a keystroke is refused, onValueChange is not called, so the caller's value stays as it
    // was and the field keeps showing the old text.
    BaseValidatedTextField(
        value = value,
        onValueChange = { text ->
            if (pattern.matches(text) && (allowsNegative || !text.startsWith("-"))) onValueChange(text)
        },
        placeholder = placeholder,
        isError = isError,
        errorMessage = errorMessage,
        keyboardType = keyboardType
    )
}
