/*
 * Renders boolean form inputs in Compose, either as a pair of radio options or as a single
 * checkbox with an optional label. Both functions hold no state of their own. The caller owns the
 * value, receives each tap through a callback and must pass the new value back in, or the control
 * will not change. A null value is shown as defaultValue but is not reported to the caller until
 * the user taps. Each function also shows an error line when isError is set and the message is not
 * blank.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme

@Composable
fun RadioBooleanField(
    selectedValue: Boolean?,
    onSelected: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    defaultValue: Boolean = false,
    yesLabel: String = "Yes",
    noLabel: String = "No",
    isError: Boolean = false,
    errorMessage: String? = null
) {
    // A null selection is displayed as defaultValue. For example, with null and the default of
    // false, the "No" option appears selected even though nothing has been chosen.
    val effectiveSelected = selectedValue ?: defaultValue

    Row(
        modifier = modifier,
    ) {
        // Left: Select/Yes
        Row(
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 4.dp)
                .clickable(role = Role.RadioButton) { onSelected(true) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both the radio button and its enclosing row report true, so tapping either the
            // circle or the label text selects this option.
            RadioButton(selected = effectiveSelected, onClick = { onSelected(true) })
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = yesLabel,
                style = MaterialTheme.typography.bodyMedium.copy(color = ColorTheme.textPrimary)
            )
        }

        Spacer(modifier = Modifier.width(24.dp))

        // Right: Deselect/No
        Row(
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 4.dp)
                .clickable(role = Role.RadioButton) { onSelected(false) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The two options always show opposite states, so exactly one is selected even when
            // the underlying value is null.
            RadioButton(selected = !effectiveSelected, onClick = { onSelected(false) })
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = noLabel,
                style = MaterialTheme.typography.bodyMedium.copy(color = ColorTheme.textPrimary)
            )
        }
    }

    // The spacer and error text are emitted after the outer Row, into whatever layout the caller
    // placed this field in, so their position depends on that parent container.
    if (isError && !errorMessage.isNullOrBlank()) {
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = errorMessage,
            style = MaterialTheme.typography.labelSmall.copy(color = ColorTheme.fgErrorPrimary)
        )
    }
}

@Composable
fun CheckboxBooleanField(
    checkedValue: Boolean?,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    defaultValue: Boolean = false,
    label: String? = null,
    isError: Boolean = false,
    errorMessage: String? = null
) {
    // As with the radio field, a null value displays as defaultValue without being written back to
    // the caller.
    val effectiveChecked = checkedValue ?: defaultValue

    // A tap on the row reports the inverse of the displayed state. For example, with a null value
    // and a default of false, the first tap reports true.
    Row(
        modifier = modifier
            .padding(horizontal = 0.dp, vertical = 4.dp)
            .clickable(role = Role.Checkbox) { onCheckedChange(!effectiveChecked) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox forwards the new state computed by Material unchanged, which matches the
        // row's own toggle of !effectiveChecked.
        Checkbox(
            checked = effectiveChecked,
            onCheckedChange = { newVal -> onCheckedChange(newVal) }
        )
        // A null or blank label drops both the text and its spacer, leaving only the checkbox.
        if (!label.isNullOrBlank()) {
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium.copy(color = ColorTheme.textPrimary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }

    if (isError && !errorMessage.isNullOrBlank()) {
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = errorMessage,
            style = MaterialTheme.typography.labelSmall.copy(color = ColorTheme.fgErrorPrimary)
        )
    }
}
