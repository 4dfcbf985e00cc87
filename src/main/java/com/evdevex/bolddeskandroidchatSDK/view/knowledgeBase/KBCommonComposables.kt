/*
 * Shares one composable lambda that draws a size-20 icon glyph tinted with the theme's secondary
 * foreground color, and the parts the knowledge-base pages share: headers, the search box and its
 * debounced search, loading shimmers, the empty state, the article list and the category card.
 */
package com.evdevex.bolddeskandroidchatSDK.view.knowledgeBase

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

import com.evdevex.bolddeskandroidchatSDK.models.CategoryInfo
import com.evdevex.bolddeskandroidchatSDK.models.SectionArticleItem
import com.evdevex.bolddeskandroidchatSDK.ui.CustomIcons
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.view.formFields.requestFocusAfterDelay
import com.evdevex.bolddeskandroidchatSDK.view.widgets.CommonWidgets
import com.evdevex.bolddeskandroidchatSDK.view.widgets.shimmerBrush
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel

val searchLeadingIcon: @Composable () -> Unit = {
    CommonWidgets.CustomIcon(
        icon = CustomIcons.SEARCH,
        size = 20,
        tint = ColorTheme.fgSecondary
    )
}

/**
 * Top bar of the knowledge-base home: a back arrow and the widget's knowledge-base header text.
 */
@Composable
fun KBHomeHeader(chatViewModel: ChatViewModel, onBackPressed: () -> Unit) {
    KBHeaderBar(chatViewModel.widgetConfig?.settings?.knowledgeBase?.headerText.orEmpty(), onBackPressed)
}

/**
 * Top bar of the category, article and search pages: a back arrow.
 */
@Composable
fun CategoriesListHeader(onBackPressed: () -> Unit) {
    KBHeaderBar("", onBackPressed)
}

@Composable
private fun KBHeaderBar(title: String, onBackPressed: () -> Unit) {
    Column(Modifier.background(ColorTheme.appBarColor).statusBarsPadding()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CommonWidgets.CustomIcon(
                CustomIcons.CHEVRON_LEFT,
                Modifier.clip(CircleShape).clickable { onBackPressed() },
                24,
                ColorTheme.textPrimaryAppBarColor
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge.copy(color = ColorTheme.textPrimaryAppBarColor, fontWeight = FontWeight.W600)
            )
        }
        HorizontalDivider(thickness = 1.dp, color = ColorTheme.appBarDividerColor)
    }
}

/**
 * Pill search field with the search glyph. The clear icon empties the text (through
 * onValueChange) and then calls onClearClick; the keyboard's search action calls onSearch. With
 * showBackBtn, a focused field shows a back arrow in place of the glyph that leaves the search.
 */
@Composable
fun KbSearchBox(
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    onSearch: (String) -> Unit = {},
    onClearClick: () -> Unit = {},
    shouldRequestFocus: Boolean = false,
    showBackBtn: Boolean = false
) {
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    var isFocused by remember { mutableStateOf(false) }
    LaunchedEffect(shouldRequestFocus) {
        if (shouldRequestFocus) requestFocusAfterDelay(focusRequester)
    }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .focusRequester(focusRequester)
            .onFocusChanged { isFocused = it.isFocused },
        placeholder = { Text(placeholder, style = MaterialTheme.typography.bodyMedium.copy(color = ColorTheme.textPlaceholder)) },
        leadingIcon = if (showBackBtn && isFocused) {
            {
                CommonWidgets.CustomIcon(CustomIcons.ARROW_LEFT, Modifier.clickable {
                    focusManager.clearFocus()
                    onValueChange("")
                    onClearClick()
                }, 20, ColorTheme.fgSecondary)
            }
        } else searchLeadingIcon,
        trailingIcon = if (value.isNotEmpty()) {
            {
                CommonWidgets.CustomIcon(CustomIcons.CLOSE, Modifier.clickable {
                    onValueChange("")
                    onClearClick()
                }, 20, ColorTheme.fgQuarterary)
            }
        } else null,
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = ColorTheme.textPrimary),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = {
            onSearch(value)
            focusManager.clearFocus()
        }),
        shape = RoundedCornerShape(24.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = ColorTheme.bgPrimary,
            unfocusedContainerColor = ColorTheme.bgPrimary,
            focusedBorderColor = ColorTheme.actionColorPrimaryBg,
            unfocusedBorderColor = ColorTheme.borderPrimary,
            cursorColor = ColorTheme.actionColorPrimaryBg
        )
    )
}

/**
 * Runs onDebouncedQuery with the text 400 ms after it stops changing. When suppressProvider says
 * so (the view model set it on back navigation), that one query is skipped and the flag reset.
 */
@OptIn(FlowPreview::class)
@Composable
fun DebouncedSearchEffect(
    queryProvider: () -> String,
    token: String,
    suppressProvider: () -> Boolean,
    resetSuppress: () -> Unit,
    onDebouncedQuery: (String) -> Unit
) {
    LaunchedEffect(token) {
        snapshotFlow(queryProvider)
            .debounce(400)
            .distinctUntilChanged()
            .collect { query -> if (suppressProvider()) resetSuppress() else onDebouncedQuery(query) }
    }
}

@Composable
fun ArticleListShimmerLoading() {
    val brush = shimmerBrush()
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        repeat(6) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, ColorTheme.borderSecondary, RoundedCornerShape(8.dp))
                    .padding(12.dp)
            ) {
                Box(Modifier.fillMaxWidth(0.6f).height(16.dp).clip(RoundedCornerShape(4.dp)).background(brush))
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth(0.9f).height(12.dp).clip(RoundedCornerShape(4.dp)).background(brush))
            }
        }
    }
}

@Composable
fun SearchResultsShimmer() {
    val brush = shimmerBrush()
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        repeat(8) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(20.dp).clip(RoundedCornerShape(4.dp)).background(brush))
                Spacer(Modifier.width(12.dp))
                Box(Modifier.fillMaxWidth(0.7f).height(14.dp).clip(RoundedCornerShape(4.dp)).background(brush))
            }
        }
    }
}

@Composable
fun NoResultsView(@StringRes messageRes: Int) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CommonWidgets.CustomIcon(CustomIcons.SEARCH, size = 32, tint = ColorTheme.fgQuarterary)
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(messageRes),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium.copy(color = ColorTheme.textTertiary)
        )
    }
}

/**
 * Sections and articles in one list: a folder glyph and the article count for a section, an
 * article glyph for an article.
 */
@Composable
fun ArticleListView(articles: List<SectionArticleItem>, onArticleClick: (SectionArticleItem) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        items(articles, key = { "${it.isSection}-${it.id}" }) { article ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onArticleClick(article) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CommonWidgets.CustomIcon(if (article.isSection) CustomIcons.FOLDER else CustomIcons.ARTICLE, size = 20, tint = ColorTheme.fgQuarterary)
                Spacer(Modifier.width(12.dp))
                Text(
                    text = article.name,
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium.copy(color = ColorTheme.textPrimary, fontWeight = FontWeight.W500)
                )
                if (article.isSection) {
                    Text(
                        article.articleCount.toString(),
                        modifier = Modifier.padding(horizontal = 8.dp),
                        style = MaterialTheme.typography.bodySmall.copy(color = ColorTheme.textTertiary)
                    )
                }
                CommonWidgets.CustomIcon(CustomIcons.CHEVRON_RIGHT, size = 16, tint = ColorTheme.fgQuarterary)
            }
            HorizontalDivider(color = ColorTheme.borderTertiary)
        }
    }
}

/**
 * A category card: its name and, when present, its description.
 */
@Composable
fun CategoryItem(category: CategoryInfo, onCategoryClick: (CategoryInfo) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, ColorTheme.borderSecondary, RoundedCornerShape(8.dp))
            .background(ColorTheme.bgPrimary)
            .clickable { onCategoryClick(category) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                category.name,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium.copy(color = ColorTheme.textPrimary, fontWeight = FontWeight.W600)
            )
            category.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text(
                    it,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall.copy(color = ColorTheme.textTertiary)
                )
            }
        }
        CommonWidgets.CustomIcon(CustomIcons.CHEVRON_RIGHT, size = 16, tint = ColorTheme.fgQuarterary)
    }
}
