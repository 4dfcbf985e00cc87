/*
 * Renders a card of call-to-action rows built from DropdownItemModel entries, and launches another
 * app when a row is tapped. CTAButtonsView chooses which options to show, draws each one as a row
 * with an icon and label, and adds a toggle row that calls onToggleExpand. The expanded state is
 * owned by the caller and passed back in through isExpanded. A tap on a row passes the context,
 * the option's ctaType and its id to handleCTAClick. That function builds an intent for the type,
 * cleaning phone and email values with sanitizePhone or sanitizeEmail first.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.enums.CTATypeEnum
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.ui.CustomIcons
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme

@Composable
fun CTAButtonsView(
    options: List<DropdownItemModel>,
    isExpanded: Boolean,
    onToggleExpand: () -> Unit,
    context: Context,
    isDisabled: Boolean = false
) {
    // The list is capped at four rows unless expanded. With 6 options, the collapsed card shows
    // the first 4 plus a "view all" row, and the expanded card shows all 6. With exactly 4 options
    // there is no toggle row.
    val maxItemsToShow = 4
    val hasMoreItems = options.size > maxItemsToShow
    val activeOptions = if (hasMoreItems) {
        if (isExpanded) options else options.take(maxItemsToShow)
    } else {
        options
    }

    val cardShape = RoundedCornerShape(16.dp)
    val cardBorder = BorderStroke(1.dp, ColorTheme.borderSecondary)
    val cardColors = CardDefaults.cardColors(containerColor = ColorTheme.bgPrimary)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = cardShape,
        colors = cardColors,
        border = cardBorder
    ) {
        Column {
            // The last row that is drawn; skipped options below it draw nothing.
            val lastShownIndex = activeOptions.indexOfLast { it.ctaType != null && it.id.isNotEmpty() }
            activeOptions.forEachIndexed { index, option ->
                val ctaType = option.ctaType ?: return@forEachIndexed
                // An option with a null ctaType or an empty id is skipped completely, so it gets
                // neither a row nor a following divider.
                val ctaValue = option.id
                val label = option.displayName
                if (ctaValue.isEmpty()) return@forEachIndexed

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (isDisabled) Modifier else Modifier.clickable {
                            handleCTAClick(context, ctaType, ctaValue)
                        })
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The inner row takes 75% of the width and is centred, so a long label is cut
                    // short before it reaches the card edges.
                    Row(
                        modifier = Modifier.fillMaxWidth(0.75f),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This when has no else branch, so it must cover every CTATypeEnum value,
                        // as must the matching when in handleCTAClick.
                        val iconText = when (ctaType) {
                            CTATypeEnum.OpenWebsite -> CustomIcons.NEW_TAB
                            CTATypeEnum.SendEmail -> CustomIcons.MAIL
                            CTATypeEnum.CallSupport -> CustomIcons.PHONE
                            CTATypeEnum.SendSMS -> CustomIcons.MESSAGE
                        }

                        // Disabled rows draw the brand colour at 40% alpha, and the same tint is
                        // reused for the label text.
                        val iconTint = if (isDisabled) {
                            ColorTheme.fgBrandPrimary.copy(alpha = 0.4f)
                        } else {
                            ColorTheme.fgBrandPrimary
                        }

                        CommonWidgets.CustomIcon(iconText, Modifier.padding(end = 8.dp), 20, iconTint)

                        CommonWidgets.EllipsisTooltip(
                            text = label,
                            tooltipContent = label,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontWeight = FontWeight.W600,
                                color = iconTint
                            ),
                        )
                    }
                }

                // Dividers go only between shown rows, so none follows the last row that is drawn.
                // The toggle section draws its own divider above itself.
                if (index != lastShownIndex) {
                    Divider(
                        thickness = 1.dp,
                        color = ColorTheme.borderSecondary
                    )
                }
            }

            if (hasMoreItems) {
                Divider(
                    color = ColorTheme.borderSecondary
                )
                // Only the bottom corners are rounded, to 16dp, matching the card's corners
                // because this row sits at the bottom of the card.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = ColorTheme.bgTertiary,
                            shape = RoundedCornerShape(
                                topStart = 0.dp,
                                topEnd = 0.dp,
                                bottomStart = 16.dp,
                                bottomEnd = 16.dp
                            )
                        )
                        .clickable { onToggleExpand() }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (isExpanded) stringResource(R.string.view_less) else stringResource(R.string.view_all),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontWeight = FontWeight.W600
                        ),
                        color = ColorTheme.textSecondary
                    )
                }
            }
        }
    }
}

private fun handleCTAClick(context: Context, ctaType: CTATypeEnum, value: String) {
    // A blank value opens nothing.
    if (value.isEmpty()) return

    try {
        val intent: Intent? = when (ctaType) {
            CTATypeEnum.OpenWebsite -> {
                val websiteRegex = Regex("^https?://.*", RegexOption.IGNORE_CASE)
                if (value.matches(websiteRegex)) {
                    Intent(Intent.ACTION_VIEW, Uri.parse(value))
                } else null
            }

            CTATypeEnum.SendEmail -> {
                val sanitizedEmail = sanitizeEmail(value)
                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$sanitizedEmail"))
            }

            CTATypeEnum.CallSupport -> {
                val sanitizedPhone = sanitizePhone(value)
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:$sanitizedPhone"))
            }

            CTATypeEnum.SendSMS -> {
                // For example, "+1 (555) 010-0199" becomes "+15550100199" in the sms URI.
                val sanitizedPhone = sanitizePhone(value)
                Intent(Intent.ACTION_VIEW, Uri.parse("sms:$sanitizedPhone"))
            }
        }

        intent?.let {
            // Android needs this flag when startActivity is called from a context that is not an
            // Activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(it)
        }
    } catch (e: Exception) {
        // This also catches the case where no installed app can handle the intent; the error is
        // only logged and the user sees nothing.
        Log.e("CTA", "Error handling CTA click: ${e.message}", e)
    }
}

// Keeps only word characters, '.', '@', '+' and '-'
private fun sanitizeEmail(email: String): String {
    // By default, \w matches only ASCII letters, digits and underscore, so any other characters
    // are dropped.
    return email.replace(Regex("[^\\w.@+\\-]"), "")
}

// Keeps only digits and '+'
private fun sanitizePhone(phone: String): String {
    // If nothing is left after cleaning, the caller still builds a URI that holds only the scheme.
    return phone.replace(Regex("[^\\d+]"), "")
}
