/*
 * Two private composables draw parts of a search field: a placeholder label in the tertiary text
 * colour, and a row holding a vertical bar, an icon and spacing. The row reads the caller's focus
 * State while composing, so changes to that State restyle the bar on recomposition.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.view.widgets.CommonWidgets

// Placeholder text and leading content row of the custom search field.
@Composable
private fun CustomSearchFieldPlaceholder(placeholder: String) {
    Text(
        text = placeholder,
        style = MaterialTheme.typography.bodyLarge.copy(
            color = ColorTheme.textTertiary
        )
    )
}

// Divider bar that thickens and changes colour on focus, followed by the search icon.
@Composable
private fun CustomSearchFieldContent(isFocused: State<Boolean>) {
    // fillMaxHeight lets the bar stretch to whatever height the parent gives this row.
    Row(
        modifier = Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Width and colour both come from isFocused.value: focused gives a 2dp bar in
        // actionColorPrimaryBg, unfocused a 1dp bar in borderPrimary.
        Box(
            modifier = Modifier
                .width(if (isFocused.value) 2.dp else 1.dp)
                .fillMaxHeight(1f)
                .background(
                    color = if (isFocused.value)
                        ColorTheme.actionColorPrimaryBg else ColorTheme.borderPrimary
                )
        )

        Spacer(modifier = Modifier.width(12.dp))

        // The glyph is drawn at size 20 inside a 24dp box shifted down by 2dp of top padding.
        CommonWidgets.CustomIcon(
            "\uE856",
            modifier = Modifier.size(24.dp).padding(top = 2.dp),
            fontSizeDp = 20,
            color = ColorTheme.fgSecondary
        )

        // The trailing 8dp keeps the icon off the row's end edge.
        Spacer(modifier = Modifier.width(8.dp))
    }
}
