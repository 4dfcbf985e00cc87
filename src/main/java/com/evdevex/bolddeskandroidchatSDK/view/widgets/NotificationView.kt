/*
 * Renders a status banner for a chat notification, driven entirely by a nullable NotificationType;
 * null hides the banner with a slide-and-fade animation. The notification's style picks the
 * background colour, and its subtype picks the message text and format arguments. A chain of type
 * checks then decides which spinner, ring indicator or glyph leads the row, and whether a Retry
 * button or close icon trails it. CircleIcon draws the layered ring indicator used for error and
 * online states. The caller owns the notification state and both callbacks: onRetry is wired only
 * to disconnects, and onHide only to the close icon.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evdevex.bolddeskandroidchatSDK.ui.CustomIcons
import com.evdevex.bolddeskandroidchatSDK.ui.fonts.FontSize
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme

import com.evdevex.bolddeskandroidchatSDK.enums.NotificationType

/**
 * Stateless: it shows whatever notification the caller passes and reports taps through onRetry and
 * onHide. It never clears the notification itself, so the caller must set it to null to hide the
 * banner.
 */
@Composable
fun NotificationView(
    notification: NotificationType?,
    onRetry: (() -> Unit)? = null,
    onHide: (() -> Unit)? = null,
) {
    // Both enter and exit offsets are the negated full height. The banner slides down from just
    // above its slot when shown and slides back up when hidden, fading at the same time.
    AnimatedVisibility(
        visible = notification != null,
        enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
    ) {
        // Content is built only for a non-null notification; the shadowing name lets the branches
        // below smart-cast it to each subtype.
        notification?.let { notification ->
            val backgroundColor = when (notification.style) {
                NotificationType.Style.Success -> ColorTheme.utilitySuccess50
                NotificationType.Style.Error -> ColorTheme.bgWarningPrimary
                NotificationType.Style.Info -> ColorTheme.bgWarningPrimary
            }
            // Subtypes with format arguments pass them into their string resource; for example, a
            // FileMaxSizeExceeded size fills the placeholder in its message. CustomError shows its
            // raw text, and every other subtype falls back to its argument-free messageStringRes.
            val message = when (notification) {
                is NotificationType.FileMaxSizeExceeded ->
                    stringResource(notification.messageStringRes, notification.size)

                is NotificationType.ImageMaxSizeExceeded ->
                    stringResource(notification.messageStringRes, notification.size)

                is NotificationType.UploadExtensionNotAllowedWithSingleAllowedFile ->
                    stringResource(notification.messageStringRes, notification.fileType)

                is NotificationType.UploadExtensionNotAllowedWithMultipleAllowedFile ->
                    stringResource(
                        notification.messageStringRes,
                        notification.fileType1,
                        notification.fileType2
                    )

                is NotificationType.CustomError ->
                    notification.message

                else -> stringResource(notification.messageStringRes)
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(backgroundColor)
                    // bottom border line
                    .drawBehind {
                        // Converted from dp inside the draw scope so the divider stays one
                        // density-independent pixel thick; it runs along the bottom edge at y =
                        // size.height across the full width.
                        val strokeWidth = 1.dp.toPx()
                        drawLine(
                            color = ColorTheme.borderSecondary,
                            start = Offset(0f, size.height),
                            end = Offset(size.width, size.height),
                            strokeWidth = strokeWidth
                        )
                    },
                contentAlignment = Alignment.TopStart
            ) {
                // The row has 16dp start and 8dp end padding and is at least 48dp tall, so a
                // one-line message still gives a full-height banner; items are centred vertically.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 8.dp)
                        .heightIn(min = 48.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A spinner precedes the text only while reconnecting. The 48dp box with 10dp
                    // side padding leaves 28dp of width, enough for the 24dp indicator.
                    if (notification is NotificationType.Reconnecting) {
                        Box(
                            modifier = Modifier
                                .height(48.dp)
                                .width(48.dp)
                                .padding(horizontal = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = ColorTheme.actionColorPrimaryBg,
                                strokeWidth = 3.dp,
                                trackColor = ColorTheme.bgTertiary
                            )
                        }
                    }

                    when {
                        // Error-like states get the ring indicator in the error colour. The first
                        // matching branch wins, and types not listed in this when show no leading
                        // icon.
                        notification is NotificationType.ServerDisconnected -> CircleIcon(ColorTheme.fgErrorPrimary)
                        notification is NotificationType.AccessDenied -> CircleIcon(ColorTheme.fgErrorPrimary)
                        notification is NotificationType.CameraAccessDenied -> CircleIcon(
                            ColorTheme.fgErrorPrimary
                        )

                        notification is NotificationType.InvalidFileType -> CircleIcon(
                            ColorTheme.fgErrorPrimary
                        )

                        notification is NotificationType.SomethingWentWrong -> CircleIcon(
                            ColorTheme.fgErrorPrimary
                        )

                        notification is NotificationType.CustomError -> CircleIcon(ColorTheme.fgErrorPrimary)
                        // The server coming back online reuses the ring indicator in the success
                        // colour.
                        notification is NotificationType.ServerOnline -> CircleIcon(
                            ColorTheme.fgPrimarySuccess
                        )

                        // A successful transcript email shows a glyph from the icon font instead
                        // of the rings, with 6dp of spacing before the text.
                        notification is NotificationType.EmailTranscriptSuccess -> CommonWidgets.CustomIcon(
                            icon = CustomIcons.CIRCLE_CHECK,
                            modifier = Modifier.padding(end = 6.dp),
                            size = 24,
                            tint = ColorTheme.fgPrimarySuccess
                        )

                        // ReopenIntervalExceed is compared by equality rather than by type, so it
                        // matches only the single value NotificationType.ReopenIntervalExceed.
                        notification is NotificationType.EmailAddressNotConfigured ||
                                notification == NotificationType.ReopenIntervalExceed -> CommonWidgets.CustomIcon(
                            icon = CustomIcons.WARNING,
                            modifier = Modifier.padding(end = 6.dp),
                            size = 24,
                            tint = ColorTheme.textErrorPrimary
                        )

                        // Both extension-rejection variants share the same error glyph and tint as
                        // the branch above.
                        notification is NotificationType.UploadExtensionNotAllowedWithSingleAllowedFile ||
                                notification is NotificationType.UploadExtensionNotAllowedWithMultipleAllowedFile -> CommonWidgets.CustomIcon(
                            icon = CustomIcons.WARNING,
                            modifier = Modifier.padding(end = 6.dp),
                            size = 24,
                            tint = ColorTheme.textErrorPrimary
                        )
                    }

                    // weight(1f) lets the message take all leftover width, pushing any Retry
                    // button or close icon to the end. The Reconnecting banner uses the medium
                    // font size and all others the small one.
                    Text(
                        modifier = Modifier
                            .weight(1f)
                            .padding(vertical = 14.dp),
                        text = message,
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = ColorTheme.textSecondary,
                            fontSize = if (notification == NotificationType.Reconnecting) FontSize.medium else FontSize.small,
                            fontWeight = FontWeight.W500
                        )
                    )

                    // Retry appears only for a disconnect and only when the caller supplied a
                    // handler; with onRetry null, the disconnect banner has no action.
                    if (notification is NotificationType.ServerDisconnected && onRetry != null) {
                        TextButton(
                            modifier = Modifier.padding(horizontal = 4.dp),
                            onClick = onRetry
                        ) { Text("Retry") }
                    }

                    // The close icon is shown for every notification except the listed connection,
                    // email, upload-extension, reopen and access states, which offer no way to
                    // dismiss them here.
                    if (notification !is NotificationType.ServerDisconnected &&
                        notification !is NotificationType.Reconnecting &&
                        notification !is NotificationType.Offline &&
                        notification !is NotificationType.EmailTranscriptSuccess &&
                        notification !is NotificationType.EmailAddressNotConfigured &&
                        notification !is NotificationType.UploadExtensionNotAllowedWithMultipleAllowedFile &&
                        notification !is NotificationType.UploadExtensionNotAllowedWithSingleAllowedFile &&
                        notification !is NotificationType.ReopenIntervalExceed &&
                        notification !is NotificationType.AccessDenied
                    ) {
                        // Tapping calls onHide when one was given; with no handler the tap does
                        // nothing and the banner stays until the caller clears it.
                        CommonWidgets.CustomIcon(
                            icon = CustomIcons.CLOSE,
                            modifier = Modifier
                                .clickable(
                                    onClick = {
                                        onHide?.invoke()
                                    }
                                )
                                .padding(end = 6.dp),
                            size = 24,
                            tint = ColorTheme.fgDisabled
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a status indicator of two concentric rings behind a small tinted glyph, all in the given
 * colour, with opacity rising from 0.25 on the outer ring to full on the glyph.
 */
@Composable
fun CircleIcon(color: Color) {
    // The 6dp end padding spaces the indicator from the message text and also narrows the area the
    // rings are centred in.
    Box(
        modifier = Modifier
            .size(36.dp)
            .padding(end = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        // Drawn first, so the inner ring and glyph paint on top. drawCircle with no radius uses
        // half the canvas's smaller side, and the requested 44dp is held within the box's bounds.
        Canvas(
            modifier = Modifier.size(44.dp)
        ) {
            drawCircle(
                color = color.copy(alpha = 0.25f),
                style = Stroke(width = 2.dp.toPx())
            )
        }
        // The inner ring at 0.55 alpha sits between the faint outer ring and the fully opaque
        // glyph.
        Canvas(
            modifier = Modifier.size(22.dp)
        ) {
            drawCircle(
                color = color.copy(alpha = 0.55f),
                style = Stroke(width = 2.dp.toPx())
            )
        }

        // The glyph is centred by the box and drawn last, at the full colour.
        CommonWidgets.CustomIcon(
            icon = CustomIcons.INFO_CIRCLE,
            modifier = Modifier,
            size = 18,
            tint = color
        )
    }
}
