/*
 * Shows a searchable screen of knowledge-base categories. On first composition it asks the
 * knowledge-base view model for categories, then renders a header with a back action, a search box
 * and a body that shows a loading shimmer, an empty-results message or a scrolling list. Typed
 * text is held in local state and narrows the view model's categories without another fetch.
 * Tapping an item hands its CategoryInfo to the caller.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.models.CategoryInfo
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.view.PoweredByBrand
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import com.evdevex.bolddeskandroidchatSDK.viewmodel.KnowledgeBaseViewModel

@Composable
fun KBCategoryListView(
    chatViewModel: ChatViewModel,
    kbViewModel: KnowledgeBaseViewModel,
    innerPadding: PaddingValues,
    onBackPressed: () -> Unit,
    onCategoryClick: (CategoryInfo) -> Unit
) {
    // Without an app token the composable returns before drawing anything, so neither the fetch
    // nor the layout happens.
    val appToken = BoldDeskChatSDK.getAppToken() ?: return

    // Remembered across recompositions and starting empty, so the unfiltered list shows first.
    val searchText = remember { mutableStateOf("") }

    // Keyed on Unit, the fetch runs once when the view enters composition, not on each
    // recomposition caused by typing; it requests up to 100 categories in one page.
    LaunchedEffect(Unit) {
        kbViewModel.fetchCategories(appToken, perPage = 100)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .background(ColorTheme.bgPrimary)
    ) {
        CategoriesListHeader(onBackPressed)

        Box(modifier = Modifier.background(ColorTheme.bgSecondary)) {
            KbSearchBox(
                placeholder = stringResource(R.string.search_for_category),
                value = searchText.value,
                onValueChange = { searchText.value = it },
                onClearClick = {}
            )
        }

        // Empty or whitespace-only text shows every category; other text is filtered locally and
        // recomputed on each recomposition.
        val filteredList = if (searchText.value.isBlank()) {
            kbViewModel.categories
        } else {
            kbViewModel.filterCategoriesLocally(searchText.value)
        }

        // Weight 1 gives the body all leftover height, which keeps the powered-by footer at the
        // bottom.
        Box(modifier = Modifier
            .weight(1f)
            .fillMaxWidth()) {
            // Loading is checked first, so the shimmer shows instead of the no-categories message
            // while a fetch runs and the list is still empty.
            when {
                kbViewModel.isCategoriesLoading.value -> {
                    ArticleListShimmerLoading()
                }

                filteredList.isEmpty() -> {
                    NoResultsView(R.string.no_categories_found)
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        items(filteredList) { category ->
                            CategoryItem(category, onCategoryClick)
                        }
                    }
                }
            }
        }
        // Shown only when general settings exist and the flag is true; null settings hide it.
        if (chatViewModel.generalSettings?.includePoweredBy == true) {
            PoweredByBrand()
        }
    }
}
