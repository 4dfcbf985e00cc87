/*
 * The chat screen: a header with the agent and a menu (end chat, email and download transcript as
 * the widget's features allow), the notification banner, the message list drawn row by row through
 * ChatItemContent with history loading at the top, the pre-chat form, typing and AI thinking
 * indicators, the offline message, and a footer with the privacy notice, suggestions, sticky
 * buttons and the composer (send and attach). An id opens that conversation; without one the view
 * model prepares a new conversation.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import com.evdevex.bolddeskmobileSDK.BoldDeskSupportSDK
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.enums.ActionButtonType
import com.evdevex.bolddeskandroidchatSDK.enums.ActiveAlert
import com.evdevex.bolddeskandroidchatSDK.enums.ChatStates
import com.evdevex.bolddeskandroidchatSDK.models.ActionItem
import com.evdevex.bolddeskandroidchatSDK.models.Message
import com.evdevex.bolddeskandroidchatSDK.services.ApiService
import com.evdevex.bolddeskandroidchatSDK.ui.CustomIcons
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.view.widgets.AttachmentPicker
import com.evdevex.bolddeskandroidchatSDK.view.widgets.CommonWidgets
import com.evdevex.bolddeskandroidchatSDK.view.widgets.HTMLContentView
import com.evdevex.bolddeskandroidchatSDK.view.widgets.LastMsgAgentIcon
import com.evdevex.bolddeskandroidchatSDK.view.widgets.NotificationView
import com.evdevex.bolddeskandroidchatSDK.view.widgets.TypingBubbleView
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import com.evdevex.bolddeskandroidchatSDK.viewmodel.PreChatFormViewModel
import kotlinx.coroutines.flow.first
import com.evdevex.bolddeskandroidchatSDK.enums.NotificationType

/**
 * Each time the screen opens, it is marked CHAT_SCREEN, then either the given conversation is
 * opened or a new chat is prepared. The header, banner, list and footer all read the same
 * ChatViewModel state, and activeAlert drives the single confirmation dialog.
 */
@Composable
internal fun ChatContent(chatViewModel: ChatViewModel, conversationId: String?, onBackPressed: () -> Unit) {
    // Keyed on conversationId, so a different id from a later intent reruns the effect while plain
    // recomposition does not. With no id, an existing conversation id or any message already in
    // the list leaves the current chat untouched.
    LaunchedEffect(conversationId) {
        BoldDeskChatSDK.setScreenState(BoldDeskChatSDK.SDKScreenState.CHAT_SCREEN)
        if (conversationId != null) {
            with(OpenConversationEffect(chatViewModel, conversationId)) { invoke() }
        } else if (chatViewModel.conversationId.value.isBlank() && chatViewModel.messages.isEmpty()) {
            // A new chat opened straight from the list: prepare it like the list's reset does.
            chatViewModel.resetAndCreateNewConversation()
        }
    }
    // Held with remember rather than rememberSaveable, so an open confirmation is dropped when the
    // activity is recreated.
    var activeAlert by remember { mutableStateOf<ActiveAlert?>(null) }
    // imePadding lifts the whole column, and with it the footer's composer, above the soft
    // keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(ColorTheme.bgPrimary)
            .imePadding()
    ) {
        // The header only reports which alert to show; ChatContent draws the dialog itself, after
        // the column.
        ChatHeader(chatViewModel, onBackPressed) { activeAlert = it }
        // Hiding only clears notificationState, and the banner returns when the view model sets a
        // new notification.
        NotificationView(
            notification = chatViewModel.notificationState.value,
            onRetry = { chatViewModel.retryConnection() },
            onHide = { chatViewModel.notificationState.value = null }
        )
        // weight(1f) gives the list whatever height the header and footer leave.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The shimmer takes the list's place while it is flagged, and the spinner overlays
            // whichever of the two is shown.
            if (chatViewModel.canShowMsgListShimmer.value) ConversationListShimmer() else ChatMessageList(chatViewModel)
            if (chatViewModel.showSpinner.value) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = ColorTheme.actionColorPrimaryBg)
            }
        }
        ChatFooter(chatViewModel)
    }
    // Dismissing sets activeAlert back to null, which removes the dialog on the next composition.
    activeAlert?.let { alert -> ChatAlertDialog(chatViewModel, alert) { activeAlert = null } }
}

/**
 * App bar: back, the last agent's avatar and name (or the widget's header title), and the menu of
 * conversation actions the widget's features turn on.
 */
@Composable
private fun ChatHeader(chatViewModel: ChatViewModel, onBackPressed: () -> Unit, onAlert: (ActiveAlert) -> Unit) {
    val agent = chatViewModel.lastMsgAgentInfo.value
    val widgetSettings = chatViewModel.widgetConfig?.settings?.widgetSettings
    val features = widgetSettings?.featuresSettings
    val conversationId by chatViewModel.conversationId.collectAsState()
    // The menu needs a conversation id that is not blank and a conversation that is not closed, so
    // a chat that has not started gets no menu.
    val isOpenConversation = conversationId.isNotBlank() && !chatViewModel.isConvClosed.value
    var menuExpanded by remember { mutableStateOf(false) }
    Column(Modifier.background(ColorTheme.appBarColor).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The clip keeps the tap ripple of the back icon circular.
            CommonWidgets.CustomIcon(CustomIcons.CHEVRON_LEFT, Modifier.clip(CircleShape).clickable { onBackPressed() }, 24, ColorTheme.textPrimaryAppBarColor)
            Spacer(Modifier.width(8.dp))
            if (agent != null) {
                LastMsgAgentIcon(agent)
                Spacer(Modifier.width(8.dp))
            }
            // The agent's name wins. Without an agent the header title is used, and with no
            // settings the text is empty.
            Text(
                text = agent?.displayName ?: widgetSettings?.headerTitle.orEmpty(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge.copy(color = ColorTheme.textPrimaryAppBarColor, fontWeight = FontWeight.W600),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The dots appear only when at least one of the three features is on, so the menu
            // never opens empty.
            if (isOpenConversation && features != null && (features.endChat || features.emailTranscript || features.downloadTranscript)) {
                Box {
                    CommonWidgets.CustomIcon(CustomIcons.MORE_VERTICAL_DOT, Modifier.clip(CircleShape).clickable { menuExpanded = true }, 24, ColorTheme.textPrimaryAppBarColor)
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // Each item closes the menu first. End chat and email transcript only set
                        // the alert, so they wait for confirmation in ChatAlertDialog.
                        if (features.endChat) ChatMenuItem(CustomIcons.END_CHAT, R.string.end_chat) { menuExpanded = false; onAlert(ActiveAlert.EndChat) }
                        if (features.emailTranscript) ChatMenuItem(CustomIcons.MAIL, R.string.email_transcript) { menuExpanded = false; onAlert(ActiveAlert.EmailTranscript) }
                        // Download runs straight away, with no confirmation.
                        if (features.downloadTranscript) ChatMenuItem(CustomIcons.DOWNLOAD, R.string.download_transcript) {
                            menuExpanded = false
                            chatViewModel.downloadTranscript()
                        }
                    }
                }
            }
        }
        HorizontalDivider(thickness = 1.dp, color = ColorTheme.appBarDividerColor)
    }
}

@Composable
private fun ChatMenuItem(icon: String, label: Int, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(stringResource(label), color = ColorTheme.textPrimary) },
        leadingIcon = { CommonWidgets.CustomIcon(icon, Modifier, 18, ColorTheme.fgTertiary) },
        onClick = onClick
    )
}

/**
 * Confirmation for the menu actions that change the conversation or mail the transcript.
 */
@Composable
private fun ChatAlertDialog(chatViewModel: ChatViewModel, alert: ActiveAlert, onDismiss: () -> Unit) {
    // A when expression over ActiveAlert must cover every constant, so a new alert kind has to be
    // added here before this compiles.
    val (title, message) = when (alert) {
        ActiveAlert.EndChat -> R.string.end_chat to R.string.end_chat_confirmation
        ActiveAlert.EmailTranscript -> R.string.email_transcript to R.string.email_transcript_confirmation
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(message)) },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                when (alert) {
                    // onDismiss has already cleared activeAlert, but alert is this call's own
                    // parameter, so the branch still sees the confirmed kind.
                    ActiveAlert.EndChat -> chatViewModel.handleEndChat()
                    ActiveAlert.EmailTranscript -> chatViewModel.sendEmailTranscript()
                }
            }) { Text(stringResource(R.string.ok_action)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/**
 * The messages, oldest first. Reaching the top asks for older archived messages; the view model's
 * scroll signal and the first messages to arrive bring the newest into view.
 */
@Composable
private fun ChatMessageList(chatViewModel: ChatViewModel) {
    val context = LocalContext.current
    val messages = chatViewModel.messages
    // The effects below are keyed on this remembered list state, so they run once for the life of
    // the list.
    val listState = rememberLazyListState()
    // Built once per view model and context and given the live messages list, so rows see new
    // messages without it being rebuilt.
    val itemContent = remember(chatViewModel, context) { ChatItemContent(messages, chatViewModel, context) }
    // Kept by remember, so the form's state survives recompositions but is created anew when this
    // list leaves the composition.
    val preChatFormViewModel = remember(chatViewModel) { PreChatFormViewModel(ApiService(), BoldDeskChatSDK.culture, chatViewModel) }
    val settings = chatViewModel.widgetConfig?.settings
    // Every emission of the view model's scrollToBottom is handed to the scroll collector for as
    // long as this list state lives.
    LaunchedEffect(listState) { chatViewModel.scrollToBottom.collect(ChatContentScrollToLastItemCollector(listState)) }
    LaunchedEffect(listState) {
        // Suspends until the message count satisfies PositiveCountPredicate, scrolls once, and
        // only then starts watching the first visible index. The top watch therefore begins after
        // the list has been moved toward the newest messages.
        snapshotFlow { messages.size }.first(PositiveCountPredicate())
        ChatContentScrollToLastItemCollector(listState).emit(Unit)
        snapshotFlow { listState.firstVisibleItemIndex }.collect(ChatContentTopIndexCollector(chatViewModel))
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The history spinner is its own item above the messages. The items block below numbers
        // its entries from 0, so the index given to itemContent is still the position in messages.
        if (chatViewModel.isLoadingHistory.value) {
            item {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = ColorTheme.actionColorPrimaryBg)
                }
            }
        }
        // Lazy list keys must be unique within the list. The message id is used, and a message
        // without one falls back to its hashCode.
        items(
            count = messages.size,
            key = ItemKeyLookup({ (it as Message).id ?: it.hashCode() }, messages),
            contentType = ChatContentItemTypeProvider(NullContentType, messages)
        ) { index -> with(itemContent) { invoke(index) } }
        // The pre-chat form, the offline message, the typing bubble and the AI thinking row follow
        // the messages in that order, each as its own item.
        if (chatViewModel.showPreChatForm.value) {
            item {
                // Submitting passes the payload and the completion callback straight to the chat
                // view model.
                PreChatFormView(
                    preChatFormMessage = settings?.chatSettings?.preChatFormDetails?.preChatFormMessage.orEmpty(),
                    vm = preChatFormViewModel,
                    onStartChat = { payload, onComplete -> chatViewModel.handlePreChatFormSubmit(payload, onComplete) },
                    preChatFields = chatViewModel.preChatFields
                )
            }
        }
        if (chatViewModel.showOfflineMessage.value) {
            item { OfflineMessageView(chatViewModel) }
        }
        if (chatViewModel.isAgentTyping.value) {
            item { TypingBubbleView() }
        }
        // The thinking text comes from the AI settings and is empty when none are set.
        if (chatViewModel.isAiAgentThinking.value) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TypingBubbleView()
                    Text(settings?.aiSettings?.aiThinkingMessage.orEmpty(), color = ColorTheme.textTertiary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Confirmation shown after an offline ticket is created, with a link to the ticket when one came
 * back.
 */
@Composable
private fun OfflineMessageView(chatViewModel: ChatViewModel) {
    val offlineSettings = chatViewModel.widgetConfig?.settings?.offlineSettings
    Column(
        Modifier
            .fillMaxWidth()
            .background(ColorTheme.bgSecondary, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        // With no offline settings, the confirmation renders empty HTML.
        HTMLContentView(html = offlineSettings?.confirmationMessage.orEmpty(), textColor = ColorTheme.textPrimary)
        val ticketId = chatViewModel.offlineTicketId.value
        // The ticket link appears only once the offline ticket id is not blank, and tapping it
        // goes through the view model.
        if (ticketId.isNotBlank()) {
            Text(
                text = "#$ticketId",
                color = ColorTheme.actionColorPrimaryBg,
                modifier = Modifier.padding(top = 6.dp).clickable { chatViewModel.openOfflineTicket() }
            )
        }
    }
}

/**
 * Below the list: the privacy notice, suggestion chips, the offline form button, the composer and
 * the sticky buttons, each as the view model's state allows.
 */
@Composable
private fun ChatFooter(chatViewModel: ChatViewModel) {
    val chatSettings = chatViewModel.widgetConfig?.settings?.chatSettings
    val privacy = chatViewModel.widgetConfig?.settings?.chatPrivacyPolicySettings
    Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
        // The notice needs both the view model's flag and the privacy settings, and closing it is
        // left to handlePolicyNoticeClose.
        if (chatViewModel.canShowPrivacyPolicyNotice.value && privacy != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .background(ColorTheme.bgSecondary, RoundedCornerShape(8.dp))
                    .padding(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(Modifier.weight(1f)) { HTMLContentView(html = privacy.privacyPolicyMessage, textColor = ColorTheme.textSecondary) }
                CommonWidgets.CustomIcon(CustomIcons.CLOSE, Modifier.clickable { chatViewModel.handlePolicyNoticeClose() }, 16, ColorTheme.fgTertiary)
            }
        }
        if (chatViewModel.showSuggestionOptions.value && chatSettings != null) {
            // Suggestions and sticky buttons share ActionItemRow and sendActionButton. Only the
            // ActionButtonType, suggestion here and footer below, tells the view model which row
            // the tap came from.
            ActionItemRow(chatSettings.suggestions, ColorTheme.bgPrimary, ColorTheme.actionColorPrimaryBg) { chatViewModel.sendActionButton(it, ActionButtonType.suggestion) }
        }
        if (chatViewModel.canShowOfflineForm.value) {
            // Falls back to the fixed label when the offline settings give no button text.
            val label = chatViewModel.widgetConfig?.settings?.offlineSettings?.createTicketButtonText ?: "Create Ticket"
            val context = LocalContext.current
            // showOfflineForm has set the ticket prefill; the support library creates the ticket.
            CommonWidgets.AppButton(label, { BoldDeskSupportSDK.showCreateTicket(context) }, Modifier.fillMaxWidth().padding(12.dp))
        }
        // canShowMsgFooter is the flag applyCanSendMessage computes from the send permission,
        // block, closure and activity. Once shown, the composer stays visible but disabled while
        // isMsgFooterDisabled or disableInputForSuggestions is set.
        if (chatViewModel.canShowMsgFooter.value) {
            ChatComposer(chatViewModel, enabled = !chatViewModel.isMsgFooterDisabled.value && !chatViewModel.disableInputForSuggestions.value)
        }
        // While the pre-chat form waits, the sticky buttons are hidden like the message box, so the
        // conversation starts through the form.
        if (!chatViewModel.showPreChatForm.value && chatSettings?.enableStickyButtons == true && chatSettings.stickyButtons.isNotEmpty()) {
            ActionItemRow(chatSettings.stickyButtons, ColorTheme.stickyButtonColor, ColorTheme.stickyButtonTextColor) { chatViewModel.sendActionButton(it, ActionButtonType.footer) }
        }
    }
}

@Composable
private fun ActionItemRow(items: List<ActionItem>, background: androidx.compose.ui.graphics.Color, textColor: androidx.compose.ui.graphics.Color, onClick: (ActionItem) -> Unit) {
    // The row scrolls sideways, so any number of chips fits on one line.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Modifier order matters here. clip comes before background and clickable, so the fill and
        // the ripple follow the rounded shape, and the final padding lies inside the tappable
        // area.
        items.forEach { item ->
            Text(
                text = item.text,
                color = textColor,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(background)
                    .clickable { onClick(item) }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }
    }
}

/**
 * Message box with attach and send. Typing reports Composing to the agent, clearing the box reports
 * TypingStopped.
 */
@Composable
private fun ChatComposer(chatViewModel: ChatViewModel, enabled: Boolean) {
    // rememberSaveable keeps a draft through activity recreation; whether the attachment sheet is
    // open is not saved.
    var text by rememberSaveable { mutableStateOf("") }
    var showAttachments by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The attach icon follows the same enabled flag as the text field.
        CommonWidgets.CustomIcon(CustomIcons.ATTACHMENT_1, Modifier.clip(CircleShape).clickable(enabled) { showAttachments = true }.padding(8.dp), 22, ColorTheme.fgTertiary)
        OutlinedTextField(
            value = text,
            onValueChange = {
                if (text.isEmpty() != it.isEmpty()) {
                    chatViewModel.xmppServer.sendChatStateStanza(if (it.isEmpty()) ChatStates.TypingStopped else ChatStates.Composing)
                }
                text = it
            },
            modifier = Modifier.weight(1f),
            enabled = enabled,
            placeholder = { Text(stringResource(R.string.type_message), color = ColorTheme.textPlaceholder) },
            maxLines = 4,
            shape = RoundedCornerShape(20.dp)
        )
        // Blank or whitespace-only text cannot be sent, and the icon then takes the disabled
        // color.
        val canSend = enabled && text.isNotBlank()
        CommonWidgets.CustomIcon(
            CustomIcons.SEND_FILL,
            Modifier.clip(CircleShape).clickable(canSend) {
                // The trimmed text is sent. Clearing text by assignment does not run
                // onValueChange, so no TypingStopped goes out on send.
                chatViewModel.sendMessage(text.trim())
                text = ""
            }.padding(8.dp),
            22,
            if (canSend) ColorTheme.actionColorPrimaryBg else ColorTheme.fgDisabled
        )
    }
    // The picker closes before the file is handed to sendFile, and a refused camera permission
    // becomes a CameraAccessDenied notification.
    AttachmentPicker(
        visible = showAttachments,
        onDismiss = { showAttachments = false },
        onUploadFile = { uri ->
            showAttachments = false
            chatViewModel.sendFile(uri)
        },
        cameraDenied = { chatViewModel.showNotification(NotificationType.CameraAccessDenied) }
    )
}
