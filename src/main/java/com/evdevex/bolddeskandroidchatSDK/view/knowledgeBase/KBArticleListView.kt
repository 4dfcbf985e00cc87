/*
 * Shows the article list for the current knowledge base category or section, with a search box,
 * and keeps the typed text in step with the view model's query. Typing feeds a debounced search,
 * and submitting runs a search at once; both call fetchSectionArticleList with the current
 * category and section ids. While either loading flag is set, a shimmer replaces the title,
 * description and list. Tapping a section reloads this same list for that section. Tapping an
 * article applies the chat theme to BoldDeskSupportSDK and then opens its details page.
 */
package com.evdevex.bolddeskandroidchatSDK.view.knowledgeBase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.common.Constants
import com.evdevex.bolddeskandroidchatSDK.ui.fonts.LineHeight
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ThemeManager
import com.evdevex.bolddeskandroidchatSDK.ui.theme.resolveHexColor
import com.evdevex.bolddeskandroidchatSDK.view.PoweredByBrand
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import com.evdevex.bolddeskandroidchatSDK.viewmodel.KnowledgeBaseViewModel
import com.evdevex.bolddeskmobileSDK.BoldDeskSupportSDK

/**
 * Article list of the current knowledge base category: a search box under the shared header,
 * the category title and description, then the articles and sub-sections.
 */
@Composable
internal fun KBArticleListView(
    chatViewModel: ChatViewModel,
    kbViewModel: KnowledgeBaseViewModel,
    innerPadding: PaddingValues,
    onBackPressed: () -> Unit,
) {
    // Without an app token the composable draws nothing. Every fetch lambda below captures this
    // non-null token.
    val token = BoldDeskChatSDK.getAppToken() ?: return
    // Local text survives recomposition and starts from the view model's query, so returning to
    // this screen shows the last search.
    val searchText = remember { mutableStateOf(kbViewModel.searchQuery.value) }
    // Copies query changes made elsewhere into the text field. Because it is keyed on the query
    // value, it runs again only when that value actually changes.
    LaunchedEffect(kbViewModel.searchQuery.value) { searchText.value = kbViewModel.searchQuery.value }

    // The effect gets lambdas rather than values, so it always reads the live text and suppress
    // flag. A whitespace-only query such as "   " trims to empty and is sent as null, which
    // reloads the unfiltered list. A non-blank query is sent untrimmed.
    DebouncedSearchEffect(
        queryProvider = { searchText.value },
        token = token,
        suppressProvider = { kbViewModel.suppressDebouncedSearch.value },
        resetSuppress = { kbViewModel.suppressDebouncedSearch.value = false },
        onDebouncedQuery = { q ->
            val trimmed = q.trim()
            kbViewModel.fetchSectionArticleList(
                appToken = token,
                categoryId = kbViewModel.currentCategoryId.value,
                sectionId = kbViewModel.currentSectionId.value,
                searchText = if (trimmed.isEmpty()) null else q,
            )
        },
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .background(ColorTheme.bgPrimary)
    ) {
        CategoriesListHeader(onBackPressed = onBackPressed)

        Box(
            modifier = Modifier.background(ColorTheme.bgSecondary)
        ) {
            // Each keystroke writes both the local text and the view model query. The effect above
            // then copies back a value that is already equal.
            KbSearchBox(
                placeholder = "Search for Article",
                value = searchText.value,
                onValueChange = {
                    searchText.value = it
                    kbViewModel.searchQuery.value = it
                },
                onSearch = {
                    if (it.isNotBlank()) {
                        // Submitting blank text does nothing. This differs from the debounced
                        // path, which clears the search in that case.
                        kbViewModel.fetchSectionArticleList(
                            appToken = token,
                            categoryId = kbViewModel.currentCategoryId.value,
                            sectionId = kbViewModel.currentSectionId.value,
                            searchText = it,
                        )
                    }
                },
            )
        }

        // Either loading flag hides the title, description and list together behind the shimmer.
        if (kbViewModel.isArticleListLoading.value || kbViewModel.isSearchLoading.value) {
            ArticleListShimmerLoading()
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 6.dp),
            ) {
                // A null title or description is left out. The spacer appears only together with a
                // description.
                kbViewModel.currentCategoryTitle.value?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.labelLarge.copy(
                            color = ColorTheme.textSecondary,
                            lineHeight = LineHeight.heightSM,
                        ),
                    )
                }
                kbViewModel.currentCategoryDescription.value?.let {
                    Spacer(Modifier.height(5.dp))
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = ColorTheme.textSecondary,
                            lineHeight = LineHeight.heightXS,
                        ),
                    )
                }
            }

            // Weight 1 makes this box fill the remaining height, which keeps the footer at the
            // bottom.
            Box(modifier = Modifier.weight(1f)) {
                if (kbViewModel.currentArticleList.isNotEmpty()) {
                    ArticleListView(
                        articles = kbViewModel.currentArticleList,
                        onArticleClick = { article ->
                            if (article.isSection) {
                                // Only the section id is passed, so categoryId and searchQuery
                                // take whatever defaults fetchSectionArticleList declares.
                                kbViewModel.fetchSectionArticleList(
                                    appToken = token,
                                    sectionId = article.id,
                                )
                            } else {
                                // The configured hex colours in Constants are passed to
                                // resolveHexColor together with the matching ColorTheme colours.
                                val resolvedAppBarColor = resolveHexColor(Constants.appBarColor, ColorTheme.appBarColor)
                                val resolvedAccentColor = resolveHexColor(Constants.accentColor, ColorTheme.actionColorPrimaryBg)
                                // The theme and colours are set before the page opens, so the
                                // article details page uses them from its first frame.
                                BoldDeskSupportSDK.setPreferredTheme(ThemeManager.getTheme())
                                BoldDeskSupportSDK.applyTheme(resolvedAppBarColor, resolvedAccentColor)
                                BoldDeskSupportSDK.openArticleDetailsPage(
                                    chatViewModel.appContext,
                                    article.id,
                                    ""
                                )
                            }
                        }
                    )
                } else {
                    // An empty list, including a search with no matches, shows the no-articles
                    // message.
                    NoResultsView(R.string.no_articles_found)
                }
            }
        }
        // Shown only when generalSettings exists and includePoweredBy is true. Null settings hide
        // the brand.
        if (chatViewModel.generalSettings?.includePoweredBy == true) PoweredByBrand()
    }
}
