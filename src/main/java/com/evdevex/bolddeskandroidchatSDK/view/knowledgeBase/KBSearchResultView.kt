/*
 * Compose screen that searches knowledge-base articles and lists the results. Typed text goes into
 * a local state and is mirrored into kbViewModel.searchQuery. A debounced effect turns text
 * changes into kbViewModel.searchArticles calls. The results area reads isSearchLoading and
 * searchResults from the view model to pick between a shimmer, the list or an empty message.
 * Tapping a section loads its articles, while tapping an article applies the chat theme to
 * BoldDeskSupportSDK and then opens its details page.
 */
package com.evdevex.bolddeskandroidchatSDK.view.knowledgeBase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.common.Constants
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ThemeManager
import com.evdevex.bolddeskandroidchatSDK.ui.theme.resolveHexColor
import com.evdevex.bolddeskandroidchatSDK.view.PoweredByBrand
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import com.evdevex.bolddeskandroidchatSDK.viewmodel.KnowledgeBaseViewModel
import com.evdevex.bolddeskandroidchatSDK.viewmodel.toSectionArticleItem
import com.evdevex.bolddeskmobileSDK.BoldDeskSupportSDK

@Composable
fun KBSearchResultView(
    chatViewModel: ChatViewModel,
    kbViewModel: KnowledgeBaseViewModel,
    innerPadding: PaddingValues,
    onBackPressed: () -> Unit
)
{
    // Without an app token the function returns before composing anything, so the screen stays
    // blank and no search effects start.
    val appToken = BoldDeskChatSDK.getAppToken() ?: return
    // Seeded from the view model's query so that coming back to this screen restores the previous
    // text; remember keeps it across recompositions only, while the view model copy outlives the
    // composable.
    val searchFieldText = remember { mutableStateOf(kbViewModel.searchQuery.value) }

    // Re-run an existing query once on first composition if its results are missing.
    LaunchedEffect(Unit) {
        if (kbViewModel.searchQuery.value.isNotBlank() && kbViewModel.searchResults.isEmpty() ) {
            kbViewModel.searchArticles(appToken, kbViewModel.searchQuery.value)
        }
    }

    // Debounced search on text changes; suppressDebouncedSearch skips one automatic search
    // and is reset once that skip has happened.
    DebouncedSearchEffect(
        queryProvider = { searchFieldText.value },
        token = appToken,
        suppressProvider = { kbViewModel.suppressDebouncedSearch.value },
        resetSuppress = { kbViewModel.suppressDebouncedSearch.value = false },
        onDebouncedQuery = { q -> kbViewModel.searchArticles(appToken, q) }
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .background(ColorTheme.bgPrimary),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CategoriesListHeader(onBackPressed = onBackPressed)

        // onValueChange updates both copies of the query so the debounced effect and the view
        // model stay in step; the explicit onSearch ignores blank queries and calls searchArticles
        // directly, without the debounce.
        KbSearchBox(
            placeholder = "Search for Article",
            value = searchFieldText.value,
            onValueChange = { newValue ->
                searchFieldText.value = newValue
                kbViewModel.searchQuery.value = newValue
            },
            onSearch = { query ->
                if (query.isNotBlank()) kbViewModel.searchArticles(appToken, query)
            },
            shouldRequestFocus = true
        )

        // Results area — weight(1f) keeps the Powered By branding at the bottom.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // Branch order matters: loading is checked first, so old results are hidden behind the
            // shimmer while a new search runs; when not loading and the list is empty (including a
            // query that has never been searched), the no-results message shows.
            when {
                kbViewModel.isSearchLoading.value -> {
                    SearchResultsShimmer()
                }
                kbViewModel.searchResults.isNotEmpty() -> {
                    // The mapping runs again on every recomposition of this branch.
                    val sectionItems = kbViewModel.searchResults.map { it.toSectionArticleItem() }
                    ArticleListView(
                        articles = sectionItems,
                        onArticleClick = { article ->
                            if (article.isSection) {
                                // Open the section's article list instead of the article detail.
                                kbViewModel.fetchSectionArticleList(appToken, sectionId = article.id)
                            } else {
                                // Colours are worked out at tap time, so the current Constants and
                                // ColorTheme values apply to the details page.
                                val appBarHex = resolveHexColor(Constants.appBarColor, ColorTheme.appBarColor)
                                val accentHex = resolveHexColor(Constants.accentColor, ColorTheme.actionColorPrimaryBg)
                                // The preferred theme and colours are pushed to BoldDeskSupportSDK
                                // before openArticleDetailsPage, so the details page opens with
                                // them already set.
                                BoldDeskSupportSDK.setPreferredTheme(ThemeManager.getTheme())
                                BoldDeskSupportSDK.applyTheme(appBarHex, accentHex)
                                BoldDeskSupportSDK.openArticleDetailsPage(chatViewModel.appContext, article.id, "")
                            }
                        }
                    )
                }
                else -> {
                    NoResultsView(R.string.no_articles_found)
                }
            }
        }

        // Powered By branding
        if (chatViewModel.generalSettings?.includePoweredBy == true) {
            // Shown only when general settings exist and includePoweredBy is true; if the settings
            // are null, the branding is hidden.
            PoweredByBrand()
        }
    }
}
