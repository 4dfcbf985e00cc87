/*
 * Small shared widgets of the chat UI: icon-font glyphs, themed buttons, text that shows its full
 * content in a tooltip when it is cut off, network images (downloaded with OkHttp and decoded with
 * BitmapFactory, kept in a small memory cache) with a full-screen preview, and an info icon with a
 * tap tooltip. shimmerBrush gives the moving gradient of loading placeholders, and
 * LastMsgAgentIcon draws an agent's avatar.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.evdevex.bolddeskandroidchatSDK.models.IAgentInfo
import com.evdevex.bolddeskandroidchatSDK.ui.CustomIcons
import com.evdevex.bolddeskandroidchatSDK.ui.fonts.customIconFontFamily
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * As a singleton object, its image cache and HTTP client are shared by every screen for the life
 * of the process.
 */
object CommonWidgets {

    // Decoded images by URL, so rows scrolled back into view do not download again.
    private val imageCache = LruCache<String, Bitmap>(30)
    /**
     * One client is built on first download and reused for every image, so requests share its
     * connection pool.
     */
    private val imageClient by lazy { OkHttpClient() }

    /**
     * Draws one glyph of the icon font; size is in dp, so the system font scale does not change it.
     */
    @Composable
    fun CustomIcon(
        icon: String,
        modifier: Modifier = Modifier,
        size: Int = 20,
        tint: Color = ColorTheme.fgSecondary
    ) {
        // toSp divides by the font scale. Example: size 20 with font scale 1.3 gives about 15.4sp,
        // which renders back at 20dp.
        val fontSize = with(LocalDensity.current) { size.dp.toSp() }
        // The line height equals the font size, so the glyph's box is no taller than the icon
        // size.
        Text(
            text = icon,
            modifier = modifier,
            style = TextStyle(fontFamily = customIconFontFamily, fontSize = fontSize, lineHeight = fontSize, color = tint)
        )
    }

    /**
     * A filled action-colour button by default; isSecondary gives an outlined button, isGhost a plain
     * text button and isLinkButton a text button in the action colour.
     */
    @Composable
    fun AppButton(
        text: String,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        isSecondary: Boolean = false,
        isGhost: Boolean = false,
        isLinkButton: Boolean = false
    ) {
        // The shape, padding and one-line label are shared by all three button kinds, so they stay
        // the same size.
        val shape = RoundedCornerShape(8.dp)
        val padding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
        val label: @Composable () -> Unit = {
            Text(text, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.W600), maxLines = 1)
        }
        when {
            // This branch is checked first, so isGhost or isLinkButton wins over isSecondary. When
            // both are set, the action colour is used, because contentColor tests isLinkButton.
            isGhost || isLinkButton -> TextButton(
                onClick = onClick,
                modifier = modifier,
                enabled = enabled,
                shape = shape,
                contentPadding = padding,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = if (isLinkButton) ColorTheme.actionColorPrimaryBg else ColorTheme.textSecondary,
                    disabledContentColor = ColorTheme.fgDisabled
                )
            ) { label() }

            // Outlined button on the primary background with a 1dp border.
            isSecondary -> OutlinedButton(
                onClick = onClick,
                modifier = modifier,
                enabled = enabled,
                shape = shape,
                contentPadding = padding,
                border = BorderStroke(1.dp, ColorTheme.borderPrimary),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = ColorTheme.bgPrimary,
                    contentColor = ColorTheme.textSecondary,
                    disabledContentColor = ColorTheme.fgDisabled
                )
            ) { label() }

            else -> Button(
                onClick = onClick,
                modifier = modifier,
                enabled = enabled,
                shape = shape,
                contentPadding = padding,
                colors = ButtonDefaults.buttonColors(
                    containerColor = ColorTheme.actionColorPrimaryBg,
                    contentColor = ColorTheme.actionColorPrimaryFg,
                    disabledContainerColor = ColorTheme.bgTertiary,
                    disabledContentColor = ColorTheme.fgDisabled
                )
            ) { label() }
        }
    }

    /**
     * Text cut to maxLines with an ellipsis; when it was cut, a tap shows tooltipContent.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun EllipsisTooltip(
        text: String,
        modifier: Modifier = Modifier,
        style: TextStyle = MaterialTheme.typography.bodyMedium,
        maxLines: Int = 1,
        tooltipContent: String = text
    ) {
        // A persistent tooltip stays open until it is dismissed instead of timing out.
        val tooltipState = rememberTooltipState(isPersistent = true)
        val scope = rememberCoroutineScope()
        // Keyed on text, so a new text starts as not cut off until its own layout reports
        // otherwise.
        var isOverflowing by remember(text) { mutableStateOf(false) }
        // The tooltip box's built-in gestures are turned on only while the text is cut off.
        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
            tooltip = { PlainTooltip { Text(tooltipContent) } },
            state = tooltipState,
            enableUserInput = isOverflowing
        ) {
            // The first layout reports hasVisualOverflow through onTextLayout. That sets
            // isOverflowing, and the next recomposition adds the clickable and turns on the
            // tooltip input.
            Text(
                text = text,
                modifier = if (isOverflowing) modifier.clickable { scope.launch { ellipsisTooltipShow(tooltipState) } } else modifier,
                style = style,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
                onTextLayout = { isOverflowing = it.hasVisualOverflow }
            )
        }
    }

    /**
     * Loads imageUrl in the background; a shimmer stands in while loading and an image glyph when
     * the download or decoding fails.
     */
    @Composable
    fun SubcomposeNetworkImage(
        imageUrl: String,
        contentDescription: String?,
        modifier: Modifier = Modifier,
        contentScale: ContentScale = ContentScale.Fit,
        onImageClick: (() -> Unit)? = null
    ) {
        // The initial value comes from the cache, so an image already loaded shows on the first
        // frame with no shimmer.
        val result by produceState<Result<Bitmap>?>(imageCache.get(imageUrl)?.let { Result.success(it) }, imageUrl) {
            // produceState keeps its state across key changes, so without this reset a new
            // imageUrl would keep showing the old URL's image until its download ends. Null here
            // brings back the shimmer.
            value = imageCache.get(imageUrl)?.let { Result.success(it) }
            // The download and decoding run on the IO dispatcher. runCatching turns an HTTP error,
            // an exception or an undecodable body into a failed Result. Failures are not cached,
            // so the URL is tried again the next time this composable starts for it.
            if (value == null) value = withContext(Dispatchers.IO) { runCatching { loadBitmap(imageUrl) } }
        }
        // The click goes on the image and on the failure box, so a failed image can still open the
        // preview. The shimmer gets no click.
        val clickModifier = if (onImageClick != null) Modifier.clickable { onImageClick() } else Modifier
        val bitmap = result?.getOrNull()
        // Null means still loading, a success is drawn, and a failure shows the glyph.
        when {
            bitmap != null -> Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = contentDescription,
                modifier = modifier.then(clickModifier),
                contentScale = contentScale
            )

            result == null -> Box(modifier.background(shimmerBrush()))

            else -> Box(modifier.background(ColorTheme.bgTertiary).then(clickModifier), contentAlignment = Alignment.Center) {
                CustomIcon(CustomIcons.IMAGE_FAILED, size = 24, tint = ColorTheme.fgQuarterary)
            }
        }
    }

    /**
     * Blocks the calling thread, so it is called only from the IO context above. A response that
     * is not 2xx throws with its code. A body that BitmapFactory cannot decode returns null and
     * throws "Not an image". use closes the response on every path. Only decoded bitmaps reach the
     * cache.
     */
    private fun loadBitmap(url: String): Bitmap {
        val request = Request.Builder().url(url).build()
        val bitmap = imageClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code} for $url")
            BitmapFactory.decodeStream(response.body!!.byteStream())
        } ?: error("Not an image: $url")
        imageCache.put(url, bitmap)
        return bitmap
    }

    /**
     * Full-screen preview of an image with a header holding its name, an open-in-browser action
     * and a close button. isUserChat puts the header on the chat's app-bar colour instead of black.
     */
    @Composable
    fun ImagePopupDialog(
        name: String,
        context: Context,
        imageUrl: String,
        isUserChat: Boolean = false,
        onDismiss: () -> Unit
    ) {
        // usePlatformDefaultWidth = false lets the dialog take the full screen width instead of
        // the platform's dialog width.
        Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {
                val headerColor = if (isUserChat) ColorTheme.appBarColor else Color.Black
                val headerTextColor = if (isUserChat) ColorTheme.textPrimaryAppBarColor else Color.White
                // statusBarsPadding comes after background, so the header colour also fills the
                // area behind the status bar.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(headerColor)
                        .statusBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // weight(1f) gives the name the remaining width, so the two icons stay at the
                    // right edge and a long name is cut with an ellipsis.
                    Text(
                        name,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge.copy(color = headerTextColor, fontWeight = FontWeight.W600),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    CustomIcon(CustomIcons.NEW_TAB, Modifier.clickable {
                        // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a context that is
                        // not an Activity. runCatching ignores a failure, such as no app able to
                        // open the URL.
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }, 22, headerTextColor)
                    CustomIcon(CustomIcons.CLOSE, Modifier.clickable { onDismiss() }, 24, headerTextColor)
                }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Uses the same cache as the chat, so an image already shown in the chat
                    // appears here without a second download.
                    SubcomposeNetworkImage(imageUrl, name, Modifier.fillMaxWidth(), ContentScale.Fit)
                }
            }
        }
    }

    /**
     * An image of HTML content, as wide as its container; a tap opens the preview.
     */
    @Composable
    fun ComposeImageView(urlStr: String, description: String) {
        // Each image keeps its own preview flag, so opening one preview does not open the others.
        var isShowPopup by remember { mutableStateOf(false) }
        SubcomposeNetworkImage(
            imageUrl = urlStr,
            contentDescription = description,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.FillWidth,
            onImageClick = { isShowPopup = true }
        )
        if (isShowPopup) {
            ImagePopupDialog(description, LocalContext.current, urlStr, onDismiss = { isShowPopup = false })
        }
    }

    /**
     * An info glyph whose tooltip with message opens and closes on tap.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun InfoTooltipIcon(message: String, size: Int) {
        // Built-in tooltip gestures are off, so only the pointerInput handler, keyed on this
        // tooltip state, reacts to taps.
        val tooltipState = rememberTooltipState(isPersistent = true)
        val scope = rememberCoroutineScope()
        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
            tooltip = { PlainTooltip { Text(message) } },
            state = tooltipState,
            enableUserInput = false
        ) {
            CustomIcon(
                CustomIcons.INFO_CIRCLE,
                Modifier.pointerInput(tooltipState, InfoTooltipIconTapHandler(scope, tooltipState)),
                size,
                ColorTheme.fgQuarterary
            )
        }
    }
}

/**
 * A gradient that sweeps across placeholder shapes while content loads.
 */
@Composable
fun shimmerBrush(): Brush {
    val transition = rememberInfiniteTransition(label = "shimmer")
    // x runs linearly from 0 to 1200 pixels over 1200ms, then jumps back to 0.
    val x by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1200f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmer"
    )
    // The bright band spans the 400 pixels ending at x. Example: at x = 600 it runs from 200 to
    // 600. The gradient's clamped edges fill the rest with bgTertiary.
    return Brush.linearGradient(
        colors = listOf(ColorTheme.bgTertiary, ColorTheme.bgSecondary, ColorTheme.bgTertiary),
        start = Offset(x - 400f, 0f),
        end = Offset(x, 0f)
    )
}

/**
 * The avatar beside an agent's message: the profile image, else the agent's short code on its
 * colour, else (AI agent or no agent) the AI glyph.
 */
@Composable
fun LastMsgAgentIcon(agent: IAgentInfo?) {
    // All three avatar kinds share this 32dp circle.
    val modifier = Modifier
        .size(32.dp)
        .clip(CircleShape)
    val imageUrl = agent?.profileImageUrl
    when {
        // A profile image wins over everything else, even for an AI agent. A non-blank URL also
        // means agent is not null here.
        !imageUrl.isNullOrBlank() ->
            CommonWidgets.SubcomposeNetworkImage(imageUrl, agent.displayName, modifier, ContentScale.Crop)

        // An isAIAgent of null counts as a human agent.
        agent != null && agent.isAIAgent != true -> Box(
            modifier.background(agent.colorCode?.takeIf { it.isNotBlank() }?.let { ColorTheme.colorFromHex(it) } ?: ColorTheme.brand600),
            contentAlignment = Alignment.Center
        ) {
            // Example: with no short code and displayName "support", the circle shows "S". An
            // empty displayName gives an empty circle.
            Text(
                (agent.shortCode?.takeIf { it.isNotBlank() } ?: agent.displayName.take(1)).uppercase(),
                style = MaterialTheme.typography.labelMedium.copy(color = Color.White, fontWeight = FontWeight.W600)
            )
        }

        else -> Box(modifier.background(ColorTheme.brand50), contentAlignment = Alignment.Center) {
            // Reached for a null agent, or an AI agent without a profile image.
            CommonWidgets.CustomIcon(CustomIcons.CHATBOT_AVATAR, size = 18, tint = ColorTheme.brand600)
        }
    }
}
