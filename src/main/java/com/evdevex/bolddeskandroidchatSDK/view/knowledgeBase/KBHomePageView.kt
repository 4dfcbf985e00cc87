/*
 * Renders the knowledge-base home screen: a header, then a shimmer placeholder while categories
 * load, an empty-state message, or a search box above at most four categories. KBHomePageView
 * reads the loading flag, the category list and the response count from KnowledgeBaseViewModel. It
 * writes search edits to both local state and the view model's searchQuery. Categories are fetched
 * on first composition only when the view model holds none. CategoriesList draws a heading row and
 * one CategoryItem per category, with a "View all" link that depends on the total count.
 */
package com.evdevex.bolddeskandroidchatSDK.view.knowledgeBase

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.models.CategoryInfo
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import com.evdevex.bolddeskandroidchatSDK.viewmodel.KnowledgeBaseViewModel

@Composable
fun KBHomePageView(
    chatViewModel: ChatViewModel,
    kbViewModel: KnowledgeBaseViewModel,
    innerPadding: PaddingValues,
    onBackPressed: () -> Unit,
    onViewAllClick: () -> Unit,
    onCategoryClick: (CategoryInfo) -> Unit,
    onSearchSubmit: (String) -> Unit,
) {
    // When there is no app token the function returns before composing anything, so no fetch is
    // launched and the screen stays blank.
    val appToken = BoldDeskChatSDK.getAppToken() ?: return

    // Local search field state (pre-filled from VM)
    val searchText = remember { mutableStateOf(kbViewModel.searchQuery.value) }

    // The Unit key runs this once per entry into composition. The isEmpty check reuses categories
    // already held by the view model instead of fetching again. perPage = 4 matches the take(4)
    // cap below.
    LaunchedEffect(Unit) {
        if (kbViewModel.categories.isEmpty()) kbViewModel.fetchCategories(appToken, perPage = 4)
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .padding(innerPadding)
        .background(color = ColorTheme.bgPrimary)) {

        KBHomeHeader(chatViewModel, onBackPressed)

        Spacer(Modifier.height(8.dp))

        // Loading is checked first, so the empty message never shows while a fetch is still
        // running. The search box appears only once at least one category exists.
        when {
            kbViewModel.isCategoriesLoading.value -> ArticleListShimmerLoading()

            kbViewModel.categories.isEmpty() -> NoResultsView(R.string.no_categories_found)

            else -> {
                // Clearing resets both copies of the query and empties searchResults. It then
                // calls onSearchSubmit with the just-reset empty query. Typed text updates both
                // copies through onValueChange; the keyboard's search action hands it to
                // onSearchSubmit.
                KbSearchBox(
                    placeholder = stringResource(R.string.search_for_article),
                    value = searchText.value,
                    onValueChange = {
                        searchText.value = it
                        kbViewModel.searchQuery.value = it
                    },
                    onSearch =  onSearchSubmit,
                    onClearClick = {
                        searchText.value = ""
                        kbViewModel.searchQuery.value = ""
                        kbViewModel.searchResults.clear()
                        onSearchSubmit(kbViewModel.searchQuery.value)
                    },
                    showBackBtn = true
                )
                // totalCount comes from the response's count, not the list size. It falls back to
                // 0 when there is no response, which hides "View all".
                CategoriesList(
                    categories = kbViewModel.categories.take(4),
                    totalCount = kbViewModel.categoriesResponse.value?.count ?: 0,
                    onCategoryClick = onCategoryClick,
                    onViewAllClick = onViewAllClick
                )
            }
        }
    }
}

@Composable
private fun CategoriesList(
    categories: List<CategoryInfo>,
    totalCount: Int,
    onCategoryClick: (CategoryInfo) -> Unit,
    onViewAllClick: () -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The heading is the first lazy item, so it scrolls together with the categories.
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.category),
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = ColorTheme.textTertiary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.W500
                    )
                )
                // "View all" is offered only when the header list is at its full size
                if (totalCount >= 4) {
                    // With a count of 3 the link is hidden. With 4 it shows even though all four
                    // categories are already listed. indication = null removes the click ripple.
                    Text(
                        text = stringResource(R.string.view_all),
                        modifier = Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onViewAllClick
                        ),
                        style = MaterialTheme.typography.labelLarge.copy(
                            color = ColorTheme.actionColorPrimaryBg
                        )
                    )
                }
            }
        }
        // Items are identified by position, since no key is given. Each CategoryItem receives the
        // same click callback.
        items(categories) { category ->
            CategoryItem(category = category, onCategoryClick = onCategoryClick)
        }
    }
}
