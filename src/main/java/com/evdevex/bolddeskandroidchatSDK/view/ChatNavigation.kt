/*
 * The screens MainActivity shows and the moves between them. It starts on the conversation list;
 * with the knowledge base enabled, HELP and CHAT tabs switch between the knowledge base pages and
 * the conversation list. A row click, a requested conversation id, or the view model's
 * navigateToChat signal opens the chat screen. Back leaves the chat for the list, steps back
 * through the knowledge base pages, and on a first page closes the activity. Each screen reports
 * itself through BoldDeskChatSDK.setScreenState.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.enums.SectionType
import com.evdevex.bolddeskandroidchatSDK.ui.CustomIcons
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.view.knowledgeBase.KBArticleListView
import com.evdevex.bolddeskandroidchatSDK.view.knowledgeBase.KBCategoryListView
import com.evdevex.bolddeskandroidchatSDK.view.knowledgeBase.KBHomePageView
import com.evdevex.bolddeskandroidchatSDK.view.knowledgeBase.KBSearchResultView
import com.evdevex.bolddeskandroidchatSDK.view.widgets.BottomTabType
import com.evdevex.bolddeskandroidchatSDK.view.widgets.CommonWidgets
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import com.evdevex.bolddeskandroidchatSDK.viewmodel.KnowledgeBaseViewModel

/**
 * The pages of the HELP tab, in the order they are stacked.
 */
internal enum class KBPage { HOME, CATEGORIES, ARTICLES, SEARCH }

@Composable
internal fun ChatNavigation(
    chatViewModel: ChatViewModel,
    requestedConversationId: MutableState<String?>,
    onClose: () -> Unit
) {
    val kbViewModel = remember { KnowledgeBaseViewModel(chatViewModel.appContext) }
    var showChat by remember { mutableStateOf(false) }
    // Null opens the chat for a new conversation; an id opens that conversation.
    var chatConversationId by remember { mutableStateOf<String?>(null) }
    val isKbEnabled = chatViewModel.isKbEnabled.value
    var selectedTab by remember { mutableStateOf(BottomTabType.CHAT) }
    val kbPages = remember { mutableStateListOf(KBPage.HOME) }
    // The widget's sections name the tab to start on once its settings have loaded.
    val defaultViewId = chatViewModel.widgetConfig?.settings?.sections?.defaultViewId
    LaunchedEffect(isKbEnabled, defaultViewId) {
        if (isKbEnabled && defaultViewId == SectionType.KNOWLEDGE_BASE.value) selectedTab = BottomTabType.HELP
    }

    LaunchedEffect(chatViewModel) {
        // A chat already showing keeps its conversation; otherwise a new one opens.
        chatViewModel.navigateToChat.collect {
            if (!showChat) chatConversationId = null
            showChat = true
        }
    }
    LaunchedEffect(requestedConversationId.value) {
        requestedConversationId.value?.let {
            chatConversationId = it
            showChat = true
            requestedConversationId.value = null
        }
    }

    val onHelpTab = isKbEnabled && selectedTab == BottomTabType.HELP && !showChat
    BackHandler {
        when {
            showChat -> showChat = false
            onHelpTab && kbPages.size > 1 -> kbPages.removeAt(kbPages.lastIndex)
            else -> onClose()
        }
    }

    if (showChat) {
        ChatContent(chatViewModel, chatConversationId, onBackPressed = { showChat = false })
        return
    }
    Scaffold(
        containerColor = ColorTheme.bgPrimary,
        bottomBar = {
            // The KB pages below home draw their own powered-by row.
            if (isKbEnabled) HelpChatTabs(chatViewModel, selectedTab, !onHelpTab || kbPages.last() == KBPage.HOME) { selectedTab = it }
        }
    ) { scaffoldPadding ->
        // The screens draw their own status bar space, so only the tab bar's height is passed on.
        val innerPadding = PaddingValues(bottom = scaffoldPadding.calculateBottomPadding())
        if (!onHelpTab) {
            LaunchedEffect(Unit) {
                with(ShowConversationListEffect()) { invoke() }
                chatViewModel.reloadConversationList()
            }
            ConversationListView(
                chatViewModel = chatViewModel,
                innerPadding = innerPadding,
                onConversationClick = { id ->
                    chatConversationId = id
                    showChat = true
                },
                onBackPressed = onClose
            )
            return@Scaffold
        }
        LaunchedEffect(Unit) { BoldDeskChatSDK.setScreenState(BoldDeskChatSDK.SDKScreenState.OTHER) }
        val popPage: () -> Unit = { if (kbPages.size > 1) kbPages.removeAt(kbPages.lastIndex) else onClose() }
        when (kbPages.last()) {
            KBPage.HOME -> KBHomePageView(
                chatViewModel = chatViewModel,
                kbViewModel = kbViewModel,
                innerPadding = innerPadding,
                onBackPressed = onClose,
                onViewAllClick = { kbPages.add(KBPage.CATEGORIES) },
                onCategoryClick = { category ->
                    BoldDeskChatSDK.getAppToken()?.let { kbViewModel.fetchSectionArticleList(it, categoryId = category.id) }
                    kbPages.add(KBPage.ARTICLES)
                },
                onSearchSubmit = { query -> if (query.isNotBlank()) kbPages.add(KBPage.SEARCH) }
            )
            KBPage.CATEGORIES -> KBCategoryListView(chatViewModel, kbViewModel, innerPadding, popPage) { category ->
                BoldDeskChatSDK.getAppToken()?.let { kbViewModel.fetchSectionArticleList(it, categoryId = category.id) }
                kbPages.add(KBPage.ARTICLES)
            }
            // Back first walks the view model's category/section trail, then leaves the page.
            KBPage.ARTICLES -> KBArticleListView(chatViewModel, kbViewModel, innerPadding) {
                if (!kbViewModel.navigateBack()) popPage()
            }
            KBPage.SEARCH -> KBSearchResultView(chatViewModel, kbViewModel, innerPadding, popPage)
        }
    }
}

/**
 * The HELP and CHAT tabs under the screens when the knowledge base is enabled, with the powered-by
 * row below them when the widget asks for it.
 */
@Composable
private fun HelpChatTabs(chatViewModel: ChatViewModel, selectedTab: BottomTabType, showPoweredBy: Boolean, onSelect: (BottomTabType) -> Unit) {
    Column(Modifier.navigationBarsPadding()) {
        NavigationBar(containerColor = ColorTheme.bgPrimary) {
            BottomTabType.entries.forEach { tab ->
                val selected = tab == selectedTab
                val color = if (selected) ColorTheme.actionColorPrimaryBg else ColorTheme.fgTertiary
                NavigationBarItem(
                    selected = selected,
                    onClick = { onSelect(tab) },
                    icon = { CommonWidgets.CustomIcon(if (tab == BottomTabType.HELP) CustomIcons.HELP_CIRCLE else CustomIcons.MESSAGE_CIRCLE, Modifier, 22, color) },
                    label = { Text(stringResource(if (tab == BottomTabType.HELP) R.string.help else R.string.chat), color = color) },
                    colors = NavigationBarItemDefaults.colors(indicatorColor = ColorTheme.bgPrimary)
                )
            }
        }
        if (showPoweredBy && chatViewModel.generalSettings?.includePoweredBy == true) PoweredByBrand()
    }
}
