/*
 * Renders the conversation list screen in Compose and builds one-line previews of chat messages.
 * The main composable reads ChatViewModel's observable state. It shows a full-screen spinner until
 * at least two seconds after loading ends, then shows a header, a notification banner, and either
 * shimmer placeholders, an empty state or a paged list, with a start-conversation button and an
 * optional powered-by row below. Scroll position goes back to the view model's listener to drive
 * pagination. parseLastMessage turns a raw XML chat stanza into a MessagePreview, using
 * stripStylesAndTags to flatten markdown bodies.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.text.HtmlCompat
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.ui.CustomIcons
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.view.widgets.BcButton
import com.evdevex.bolddeskandroidchatSDK.view.widgets.CommonWidgets
import com.evdevex.bolddeskandroidchatSDK.view.widgets.NotificationView
import com.evdevex.bolddeskandroidchatSDK.view.widgets.shimmerBrush
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.evdevex.bolddeskandroidchatSDK.common.getChatMessageTime
import com.evdevex.bolddeskandroidchatSDK.models.ConversationItem
import com.evdevex.bolddeskandroidchatSDK.view.widgets.LastMsgAgentIcon
import java.util.Locale
import kotlinx.coroutines.launch
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

@Composable
fun ConversationListView(
    chatViewModel: ChatViewModel,
    innerPadding: PaddingValues,
    onConversationClick: (String) -> Unit,
    onBackPressed: () -> Unit
) {
    // A null response or a null list falls back to an empty list, which later selects the
    // empty-state view instead of rows.
    val conversations = chatViewModel.conversationsListResponse.value?.conversationList ?: emptyList()
    // Loading is true while no widget config is available or while widget settings are being
    // fetched; either condition alone is enough.
    val isLoading = chatViewModel.widgetConfig == null ||chatViewModel.isFetchWidgetSettings.value
    // remember has no key, so this value is seeded from isLoading only on first composition; after
    // that only the effect below changes it.
    val displayLoading = remember { mutableStateOf(isLoading) }
    // Maintain 2-second CircularProgressIndicator after loading completes
    LaunchedEffect(isLoading) {
        // The effect restarts whenever isLoading changes. If isLoading turns true again during the
        // 2000 ms wait, the running effect is cancelled, so the spinner is not hidden early.
        if (isLoading) {
            displayLoading.value = true // show CircularProgressIndicator immediately
        } else {
            kotlinx.coroutines.delay(2000) // wait 2 seconds before hiding
            displayLoading.value = false
        }
    }
    // The spinner therefore stays up for at least two seconds after loading finishes. If isLoading
    // was already false on first composition, the list shows at once.
    if (displayLoading.value) {
        // CircularProgressIndicator while loading
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ColorTheme.bgPrimary)
                .padding(innerPadding),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        }
    }  else {
        // After 2 seconds — show full conversation UI
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(ColorTheme.bgPrimary)
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
        ) {
            ConversationHeader(onBackPressed)
            // Dismissing sets notificationState to null, which hides the banner on the next
            // recomposition; retry is delegated to the view model.
            NotificationView(
                notification = chatViewModel.notificationState.value,
                onRetry = { chatViewModel.retryConnection() },
                onHide = { chatViewModel.notificationState.value = null }
            )
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Loading and list UI
                Column(
                    Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.Start
                ) {
                    // This shimmer branch is reached only while displayLoading is false but
                    // isLoading is true, for example in the composition before the effect above
                    // sets displayLoading back to true.
                    if (isLoading) {
                        ConversationListShimmer()
                    } else {
                        // The list state lives inside this branch, so switching to the shimmer and
                        // back discards it and the scroll position starts again at the top.
                        val listState = rememberLazyListState()
                        val isKbEnabled = chatViewModel.isKbEnabled.value
                        // With the knowledge base enabled, no bottom padding is added. Otherwise
                        // the navigation bar inset pads the list so the last row can scroll clear
                        // of the bar.
                        val contentPadding = if (isKbEnabled)PaddingValues(bottom = 0.dp)else WindowInsets.navigationBars.asPaddingValues()
                        // weight(1f) lets the list take only the height left over, so the footer
                        // column below stays on screen. The bottom IME inset is consumed so nested
                        // inset padding does not add the keyboard height again.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .weight(1f)
                                .consumeWindowInsets(WindowInsets.ime.only(WindowInsetsSides.Bottom)),
                            state = listState,
                            contentPadding = contentPadding,
                            verticalArrangement = if (conversations.isEmpty()) Arrangement.Center else Arrangement.Top
                        ) {
                            // An empty list still gets one item, and the Center arrangement above
                            // places it in the middle of the viewport.
                            if (conversations.isEmpty()) {
                                item { EmptyConversationsView() }
                            } else {
                                // LazyColumn needs unique keys. Rows use conversationId, and a
                                // null id gets a key from its position, which stays the same
                                // across recompositions.
                                items(
                                    conversations.size,
                                    key = { index -> conversations[index].conversationId ?: "index-$index" }
                                ) { index ->
                                    ConversationRow(conversations, index, onConversationClick)
                                }
                            }
                        }
                        // Pagination trigger; the collector reads the latest list, not the one
                        // of the effect's first run.
                        val currentConversations by rememberUpdatedState(conversations)
                        LaunchedEffect(listState) {
                            // Emits a pair whenever it changes: the last visible index, or -1 when
                            // nothing is laid out, and the total item count. For example, with 20
                            // rows and row 19 visible it emits (19, 20). The listener decides from
                            // this whether to load more.
                            snapshotFlow { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) to listState.layoutInfo.totalItemsCount }
                                .collect { ConversationPagingCollector(currentConversations, chatViewModel).emit(it) }
                        }
                    }
                    if(!displayLoading.value) {
                        // The footer holds the load-more spinner and the action button. It sits
                        // below the weighted list, so it is always visible without scrolling.
                        Column(
                            modifier = Modifier.fillMaxWidth().background(ColorTheme.bgPrimary),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Spacer(modifier = Modifier.height(8.dp))
                            if (chatViewModel.isLoadingMoreConversations.value) {
                                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                                Spacer(modifier = Modifier.height(8.dp))
                            }

                            if (chatViewModel.showStartNewConversationButton.value) {
                                // A composition-scoped coroutine scope is used so the coroutines
                                // launched from the click are cancelled when this button leaves
                                // the composition.
                                val coroutineScope = rememberCoroutineScope()
                                Box(
                                    modifier = Modifier.fillMaxWidth(),
                                    contentAlignment = Alignment.BottomCenter
                                ) {
                                    // In offline-form mode, the label comes from the widget's
                                    // offline settings, falling back to the literal "Create
                                    // Ticket". Otherwise it uses the localized new-conversation
                                    // string.
                                    val startButtonLabel = if (chatViewModel.canShowOfflineForm.value) {
                                            chatViewModel.widgetConfig?.settings?.offlineSettings?.createTicketButtonText ?: "Create Ticket"
                                        } else {
                                            stringResource(R.string.new_conversation)
                                        }

                                    // The state object itself is passed to BcButton, so the button
                                    // can react to loading changes. Clicks are enabled only when
                                    // the button is not loading and the view model reports online.
                                    val btnLoading = chatViewModel.isBtnLoading
                                    val shouldEnableNewConversationButton = !chatViewModel.isBtnLoading.value && chatViewModel.isOnline.value
                                    // showButtonIcon is simply the negation of canShowOfflineForm
                                    // and is passed as isShowIcon.
                                    val showButtonIcon = !chatViewModel.canShowOfflineForm.value
                                    BcButton(startButtonLabel, mainAction = {
                                            if (chatViewModel.canShowOfflineForm.value) {
                                                // The offline form is requested first, then the
                                                // coroutine asks for the chat screen.
                                                chatViewModel.showOfflineForm()
                                                coroutineScope.launch { NavigateToChat(chatViewModel)() }
                                            } else {
                                                // A user with both a non-blank requester id and a
                                                // non-blank app token goes through the view model's
                                                // permission check first. Otherwise a new
                                                // conversation is started directly.
                                                if (!chatViewModel.xmppServer.requesterId.isBlank() && !BoldDeskChatSDK.getAppToken().isNullOrBlank()) {
                                                    chatViewModel.handleStartNewConversationClick(
                                                        message = chatViewModel.localizedContext.getString(R.string.start_new_conversation_not_allowed)
                                                    ) { canProceed ->
                                                        if (canProceed) {
                                                            // Runs only when the check callback allows it: state
                                                            // is reset synchronously before the chat screen is
                                                            // requested.
                                                            chatViewModel.resetAndCreateNewConversation()
                                                            coroutineScope.launch { NavigateToChat(chatViewModel)() }
                                                        }
                                                    }
                                                } else {
                                                    coroutineScope.launch { NavigateToChat(chatViewModel)() }
                                                }
                                            } },btnLoading,enabled = shouldEnableNewConversationButton,
                                        isShowIcon = showButtonIcon,
                                        modifier = if (!chatViewModel.isKbEnabled.value && chatViewModel.generalSettings?.includePoweredBy != true) {
                                            // Navigation-bar padding is added only when the button
                                            // is the bottom-most element, that is, when the
                                            // knowledge base is off and no powered-by row follows
                                            // it.
                                            Modifier.padding(bottom = 12.dp)
                                                .navigationBarsPadding()
                                        } else {
                                            Modifier.padding(bottom = 12.dp)
                                        },
                                        horizontalPadding = 26.dp,
                                    )
                                }
                            }
                        }
                    }
                    // The brand row appears only when powered-by is explicitly true and the
                    // knowledge base is disabled. It is the last element of the column, below the
                    // button.
                    if (chatViewModel.generalSettings?.includePoweredBy == true && !chatViewModel.isKbEnabled.value){
                        PoweredByBrand()
                    }
                }
            }
        }
    }

}

/**
 * Draws `count` placeholder rows: a circle, two text bars and a short trailing bar, each followed
 * by a divider.
 */
@Composable
fun ConversationListShimmer(count: Int = 6) {

    // One brush instance is created per composition and shared by every placeholder shape in all
    // rows.
    val shimmerBrush = shimmerBrush()

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(count) {

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {

                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(shimmerBrush)
                )

                Spacer(Modifier.width(16.dp))

                Column(Modifier.weight(1f)) {
                    // The title bar spans 65% of the remaining width and the subtitle bar below
                    // spans 45%, so the two lines look unequal, like real text.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.65f)
                            .height(18.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(shimmerBrush)
                    )

                    Spacer(Modifier.height(8.dp))

                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.45f)
                            .height(14.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(shimmerBrush)
                    )
                }

                Spacer(Modifier.width(16.dp))

                Box(
                    modifier = Modifier
                        .width(60.dp)
                        .height(14.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(shimmerBrush)
                )
            }

            Divider(color = ColorTheme.borderTertiary)
        }

        item {
            // A fixed 200 dp tail after the placeholder rows.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}


/**
 * Centers an illustration, a title and a subtitle. The caller's modifier is applied to the outer
 * box only.
 */
@Composable
fun EmptyConversationsView(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val img = painterResource(id = R.drawable.no_ongoing_conversations)

            // Tablet detection uses the smallest screen width, so it does not change with
            // rotation. For example, a phone with 411 dp gets the 140 dp image, while a 600 dp
            // device gets 220 dp.
            val isTablet = LocalConfiguration.current.smallestScreenWidthDp >= 600
            val imageWidth = if (isTablet) 220.dp else 140.dp

            Image(
                painter = img,
                contentDescription = "No ongoing conversations illustration",
                modifier = Modifier
                    .width(imageWidth)
                    .padding(bottom = 6.dp).wrapContentHeight(),
                contentScale = ContentScale.Fit,
            )

            Text(
                text = stringResource(R.string.no_ongoing_conversations),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.displayMedium.copy(
                    color = ColorTheme.textSecondary
                )
            )

            Text(
                text = stringResource(R.string.no_conversations_to_show),
                modifier = Modifier.padding(horizontal = 4.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = ColorTheme.textTertiary
                )
            )
        }
    }
}

/**
 * A top bar with a back icon and a localized title, followed by a 1 dp divider. Only the back icon
 * is clickable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationHeader(onBackPressed: () -> Unit) {

    Column {

        TopAppBar(
            title = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ColorTheme.appBarColor)
                        .padding(horizontal = 4.dp, vertical = 20.dp)
                       ,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Clipping to a circle before clickable keeps the touch ripple circular around
                    // the icon.
                    CommonWidgets.CustomIcon(CustomIcons.CHEVRON_LEFT,Modifier.clip(CircleShape).clickable {onBackPressed.invoke()}, tint = ColorTheme.textPrimaryAppBarColor,size = 24)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = stringResource(R.string.conversations),
                        style = MaterialTheme.typography.bodyLarge.copy(color = ColorTheme.textPrimaryAppBarColor,fontWeight = FontWeight.W600)
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .background(ColorTheme.appBarColor)
                .statusBarsPadding(),
            expandedHeight = 60.dp,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = ColorTheme.appBarColor,
            )
        )
        HorizontalDivider(
            thickness = 1.dp,
            color = ColorTheme.appBarDividerColor
        )
    }
}
/**
 * Checks run in a fixed order, and the first match wins. Blank input gives an empty preview, no
 * message element gives the trimmed raw text, and a chatstates stanza gives empty. After that come
 * attachments, inline images, plain text, field values, scheduler data and form descriptions, then
 * an empty fallback. Any exception also gives an empty preview.
 */
private fun parseLastMessage(raw: String?, agentName: String, context: Context): MessagePreview {
    if (raw.isNullOrBlank()) return MessagePreview()

    return try {
        // The XML parser is used so custom stanza elements such as message and chatdata are kept
        // as written, not normalized as HTML.
        val doc = Jsoup.parse(raw, "", Parser.xmlParser())
        // This return inside run exits parseLastMessage itself, not just the elvis expression.
        val payload = doc.selectFirst("message") ?: run {
            // No message element - show the raw text trimmed
            return MessagePreview(raw.trim())
        }

        val from = payload.attr("from")
        // Only the part before '@' is tested. For example, "useragent_7@host/res" gives
        // "useragent_7", which counts as an agent; any other sender is shown as "You".
        val isFromAgent = from.substringBefore('@').startsWith("useragent_")
        val displaySender = if (isFromAgent) agentName.trim() else "You"

        // Skip chatstates
        if (doc.selectFirst("chatstates") != null) return MessagePreview()

        // dataType is an empty string when there is no chatdata element, so the later numeric-type
        // comparisons all fail.
        val chatdata = doc.selectFirst("chatdata")
        val dataType = chatdata?.attr("type") ?: ""

        // Body content
        val rawBodyHtml = doc.selectFirst("body")?.html()?.trim().orEmpty()
        // HtmlCompat decodes the body's inner HTML into a plain string before it is cleaned; a
        // blank body skips the decode.
        val decodedBody = if (rawBodyHtml.isNotBlank())
            HtmlCompat.fromHtml(rawBodyHtml, HtmlCompat.FROM_HTML_MODE_COMPACT).toString()
        else ""

        // Check textFormat / format attributes
        val textFormat = chatdata?.attr("format")?.takeIf { it.isNotBlank() }
            ?: payload.attr("textFormat").ifEmpty { payload.attr("format") }

        // The format comes first from chatdata's format attribute, then the message's textFormat
        // attribute, then its format attribute. Both branches collapse whitespace runs, so "Hi\n\n
        // there" becomes "Hi there".
        val cleanBody = when {
            textFormat.equals("markdown", ignoreCase = true) ||
                    textFormat.equals("md", ignoreCase = true) -> {
                val clean = stripStylesAndTags(decodedBody)
                Jsoup.parse(clean).wholeText().trim().replace(Regex("\\s+"), " ")
            }

            else -> {
                Jsoup.parse(decodedBody).wholeText().trim().replace(Regex("\\s+"), " ")
            }
        }

        // Attachments Handling
        val fileNode = doc.selectFirst("attachments file")
        if (fileNode != null) {
            // The media type is lowercased so the "image/" prefix and bare-extension checks are
            // case-insensitive.
            val mediaType = fileNode.selectFirst("media-type")?.text()?.lowercase().orEmpty()
            val disposition = fileNode.attr("disposition").lowercase()
            // A file counts as an image if its media type starts with "image/", is a bare
            // extension such as "png", or has inline disposition. For example, "application/pdf"
            // with disposition "attachment" is labeled as a file.
            val isImage =
                mediaType.startsWith("image/")
                        || mediaType in listOf("png", "jpg", "jpeg", "gif", "webp")
                        || disposition == "inline"

            val label = if (isImage)
                if (isFromAgent) context.getString(R.string.image_received) else context.getString(R.string.image_sent)
            else
                if (isFromAgent) context.getString(R.string.file_received) else context.getString(R.string.file_sent)

            return MessagePreview(
                text = label,
                senderLabel = displaySender,
                icon = if (isImage) CustomIcons.JPG else CustomIcons.ATTACHMENT_1,
                isMedia = true,
                contentDescription = if (isImage) "Image" else "File"
            )
        }

        // This check comes before the text check, so image markup or a cid reference in the body
        // is shown as an image even when text is present.
        if (decodedBody.contains("<img", true) || decodedBody.contains("cid:", true)) {
            val label = if (isFromAgent) context.getString(R.string.image_received) else context.getString(R.string.image_sent)
            return MessagePreview( 
                text = label, 
                senderLabel = displaySender, 
                icon = CustomIcons.JPG, 
                isMedia = true, 
                contentDescription = "Image")
        }

        // Regular message
        if (cleanBody.isNotBlank()) {
            return MessagePreview(cleanBody, displaySender, isMedia = false)
        }

        // Skipped / form field values
        val fieldValueNode = doc.selectFirst("fieldvalues field value")
        // The label comes from the value's label attribute, then its text, then the localized
        // skipped string. dataType "17" gives a preview even when no field value node exists.
        if (fieldValueNode != null || dataType == "17") {
            val label = fieldValueNode?.attr("label")?.trim()?.takeIf { it.isNotEmpty() }
                ?: fieldValueNode?.text()?.trim()?.takeIf { it.isNotEmpty() }
                ?: context.getString(R.string.skipped)
            return MessagePreview(label, displaySender, isMedia = false)
        }

        // Chat scheduler data
        if (dataType == "15" || doc.selectFirst("chatscheduler") != null) {
            // An x element with type=form is preferred; otherwise the first x element is used.
            val formNode = doc.selectFirst("x[type=form]") ?: doc.selectFirst("x")
            // A description under a field is preferred over any desc in the form. It is
            // HTML-decoded and collapsed to single spaces; if the result is blank, the button text
            // is used instead.
            val desc = formNode?.selectFirst("field desc")?.html()?.trim()
                ?: formNode?.selectFirst("desc")?.html()?.trim().orEmpty()
            if (desc.isNotBlank()) {
                val decodedDesc = HtmlCompat.fromHtml(desc, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()
                val clean = Jsoup.parse(decodedDesc).text().trim().replace(Regex("\\s+"), " ")
                if (clean.isNotBlank()) return MessagePreview(clean, displaySender, isMedia = false)
            }
            // Jsoup's attr returns an empty string for a missing attribute, so a blank button text
            // also falls back to "Schedule Meeting".
            val btn = doc.selectFirst("chatscheduler")?.attr("btntxt")?.takeIf { it.isNotBlank() } ?: "Schedule Meeting"
            return MessagePreview(btn, displaySender, isMedia = false)
        }

        // Form / desc fallback
        val descRaw = doc.selectFirst("desc")?.html()?.trim().orEmpty()
        // The generic sent-form label is used only when a non-blank desc exists and the type is
        // "4" or "form", ignoring case.
        if (descRaw.isNotBlank() && (dataType == "4" || dataType.equals("form", true))) {
            return MessagePreview(context.getString(R.string.form_sent), displaySender, isMedia = false)
        }

        // Fallback
        MessagePreview()

    } catch (e: Exception) {
        // Any parsing failure is swallowed and shown as an empty preview, so one bad stanza never
        // breaks list rendering.
        MessagePreview()
    }
}

// Strips CSS/HTML tags and markdown markers when textFormat is markdown
private fun stripStylesAndTags(s: String): String {
    // Order matters. Style blocks go first so CSS text is not kept, and list items become bullets
    // before the generic tag strip removes their tags.
    var out = s
    out = out.replace(Regex("(?is)<style.*?>.*?</style>"), "")
    out = out.replace(Regex("(?is)<li[^>]*>(.*?)</li>"), "\u2022 $1 ")
    // A markdown list marker at the start of a line becomes a bullet, so "- milk" becomes "• milk
    // ".
    out = out.replace(Regex("(?m)^[\\s]*[-*]\\s+(.*)$"), "\u2022 $1 ")
    out = out.replace(Regex("(?is)<(?:b|strong)[^>]*>(.*?)</(?:b|strong)>"), "$1")
    // Only one of the four groups matches each time, and the unmatched groups become empty, so
    // "**Hi** there" becomes "Hi there".
    out = out.replace(Regex("\\*\\*(.*?)\\*\\*|__(.*?)__|\\*(.*?)\\*|_(.*?)_"), "$1$2$3$4")
    // One to six leading hashes are dropped, so "## Title" becomes "Title".
    out = out.replace(Regex("(?m)^#{1,6}\\s*(.*)$"), "$1")
    out = out.replace(Regex("(?is)</?[^>]+>|`"), "")
    // A run of non-breaking-space entities, escaped or not, becomes a single space before the
    // final whitespace collapse.
    out = out.replace(Regex("(?i)(?:&amp;nbsp;|&nbsp;)+"), " ")
    return out.trim().replace(Regex("\\s+"), " ")
}

/**
 * One conversation: the assigned agent's avatar and name, a one-line preview of the last message
 * (with a glyph for files and images) and its time; an unread conversation has a bold name and a
 * dot. A tap hands the conversation id to onConversationClick.
 */
@Composable
fun ConversationRow(conversations: List<ConversationItem>, index: Int, onConversationClick: (String) -> Unit) {
    val conv = conversations[index]
    val context = LocalContext.current
    val agentName = conv.assignedAgent?.displayName ?: conv.lastMessage?.senderName.orEmpty()
    val preview = remember(conv.lastMessage?.message, agentName) { parseLastMessage(conv.lastMessage?.message, agentName, context) }
    val time = remember(conv.lastMessage?.createdAt) {
        conv.lastMessage?.createdAt?.let { runCatching { getChatMessageTime(context, it, Locale.getDefault().language) }.getOrNull() }.orEmpty()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = ConversationClickAction(onConversationClick, conv))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LastMsgAgentIcon(conv.assignedAgent)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = agentName,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = ColorTheme.textPrimary,
                    fontWeight = if (conv.hasUnreadMessage) FontWeight.W700 else FontWeight.W600
                )
            )
            Spacer(Modifier.height(2.dp))
            MessagePreviewLine(preview)
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(time, style = MaterialTheme.typography.bodySmall.copy(color = ColorTheme.textTertiary))
            if (conv.hasUnreadMessage) {
                Spacer(Modifier.height(6.dp))
                Box(Modifier.size(8.dp).clip(CircleShape).background(ColorTheme.actionColorPrimaryBg))
            }
        }
    }
    Divider(color = ColorTheme.borderTertiary)
}

@Composable
private fun MessagePreviewLine(preview: MessagePreview) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (preview.senderLabel.isNotEmpty()) {
            Text("${preview.senderLabel}: ", maxLines = 1, style = MaterialTheme.typography.bodySmall.copy(color = ColorTheme.textSecondary))
        }
        preview.icon?.let {
            CommonWidgets.CustomIcon(it, Modifier.padding(end = 4.dp).semantics { contentDescription = preview.contentDescription.orEmpty() }, 14, ColorTheme.fgQuarterary)
        }
        Text(
            preview.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall.copy(color = ColorTheme.textTertiary)
        )
    }
}

/**
 * The "Powered by" line with the maker's logo glyph at the foot of the list.
 */
@Composable
fun PoweredByBrand() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ColorTheme.bgSecondary)
            .navigationBarsPadding()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Powered by", style = MaterialTheme.typography.bodySmall.copy(color = ColorTheme.textTertiary))
        Spacer(Modifier.width(4.dp))
        CommonWidgets.CustomIcon(CustomIcons.BOLD_DESK_LOGO, size = 16, tint = ColorTheme.textSecondary)
    }
}
