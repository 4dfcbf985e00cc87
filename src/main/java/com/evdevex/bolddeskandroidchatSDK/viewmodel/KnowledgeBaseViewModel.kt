/*
 * Holds the observable state of a knowledge base browser and the coroutines that fill it from
 * ApiService. fetchCategories loads the top-level category list. fetchSectionArticleList loads the
 * articles of one category or section and records each level on navigationStack, while
 * searchArticles fills a separate result list. navigateBack walks that stack down again, restoring
 * title, description and articles from saved copies without any network call. Every loader follows
 * one pattern: a loading flag drops overlapping calls, the failure flag is cleared, the work runs
 * on viewModelScope, and the loading flag is reset in finally.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.evdevex.bolddeskandroidchatSDK.common.ErrorLog
import com.evdevex.bolddeskandroidchatSDK.common.handleApiException
import com.evdevex.bolddeskandroidchatSDK.models.CategoriesResponse
import com.evdevex.bolddeskandroidchatSDK.models.CategoryInfo
import com.evdevex.bolddeskandroidchatSDK.models.SearchResultItem
import com.evdevex.bolddeskandroidchatSDK.models.SectionArticleItem
import com.evdevex.bolddeskandroidchatSDK.models.SectionArticleListResponse
import com.evdevex.bolddeskandroidchatSDK.services.ApiService
import kotlinx.coroutines.launch

/**
 * ViewModel managing state and logic for the Knowledge Base module.
 *
 * This ViewModel handles:
 * - Fetching KB categories and articles from the API
 * - Managing category/section navigation stack for hierarchical browsing
 * - Search functionality across Knowledge Base articles
 * - Local filtering and debounced search suppression
 * - Loading and error states for all API operations
 * - Maintaining current category/section context
 *
 * State is managed using Compose mutableStateOf to trigger UI recomposition.
 *
 * @property appContext Android application context
 */
class KnowledgeBaseViewModel(private val appContext: Context) : ViewModel() {
    /**
     * One API client per ViewModel; every fetch below goes through it.
     */
    private val apiService = ApiService()
    /**
     * Converts the untyped response.data into model classes and is shared by all three loaders.
     */
    private val gson = Gson()

    // Loading states
    var isCategoriesLoading = mutableStateOf(false)
    /**
     * Each failure flag is cleared when its load starts and set only on an unsuccessful response
     * or an exception, so it reflects the latest attempt only.
     */
    var isCategoriesLoadingFailure = mutableStateOf(false)
    var isArticleListLoading = mutableStateOf(false)
    var isArticleListLoadingFailure = mutableStateOf(false)
    var isSearchLoading = mutableStateOf(false)
    var isSearchLoadingFailure = mutableStateOf(false)

    // Data state
    var categoriesResponse = mutableStateOf<CategoriesResponse?>(null)
    /**
     * Accumulates pages from fetchCategories. filterCategoriesLocally reads from it, so filtering
     * covers only the pages fetched so far.
     */
    var categories = mutableStateListOf<CategoryInfo>()
    /**
     * Always replaced wholesale, either from a fresh fetch or from the copy stored in a
     * navigationStack entry.
     */
    var currentArticleList = mutableStateListOf<SectionArticleItem>()
    var searchResults = mutableStateListOf<SearchResultItem>()
    // Current navigation state
    var currentCategoryTitle = mutableStateOf<String?>(null)
    var currentCategoryDescription = mutableStateOf<String?>(null)
    var currentCategoryId = mutableStateOf<Int?>(null)
    /**
     * Null at category level. navigateBack sets it from a SECTION entry but leaves
     * currentCategoryId unchanged in that case.
     */
    var currentSectionId = mutableStateOf<Int?>(null)

    // KB section settings
    var isKbSectionEnabled = mutableStateOf(false)
    var searchQuery = mutableStateOf("")
    var isSearchActive = mutableStateOf(false) // True when showing search results
    /**
     * Set to true only by navigateBack and never cleared inside this class, so it stays true until
     * something outside resets it.
     */
    var suppressDebouncedSearch = mutableStateOf(false) // Skip next debounced search (e.g., after back nav)

    // Track navigation stack
    var navigationStack = mutableStateListOf<NavigationItem>()

    /**
     * Fetches knowledge base categories from the API.
     *
     * Does nothing if a fetch is already in progress.
     *
     * @param appToken The application authentication token
     * @param page The page number for pagination (default is 1)
     * @param perPage The number of items per page (default is 4)
     */
    fun fetchCategories(appToken: String, page: Int = 1, perPage: Int = 4) {
        // A second call while a load is running is dropped rather than queued, so a page requested
        // mid-load is not fetched unless it is requested again.
        if (isCategoriesLoading.value) return
        isCategoriesLoading.value = true
        isCategoriesLoadingFailure.value = false
        viewModelScope.launch {
            try {
                val response = apiService.getKbCategories(
                    appToken = appToken,
                    requiresCounts = true,
                    page = page,
                    perPage = perPage,
                    isChatWidgetRequest = true
                )
                if (response.isSuccess && response.data != null) {
                    // The data is round-tripped through its string form, so it has to serialize to
                    // valid JSON text for Gson to read it.
                    val categoriesData = gson.fromJson(response.data.toString(), CategoriesResponse::class.java)
                    categoriesResponse.value = categoriesData
                    // The widget-level KB section switch is taken from whichever page arrived
                    // last.
                    isKbSectionEnabled.value = categoriesData.isKbSectionInWidgetEnabled
                    // First page replaces the list, later pages append
                    if (page == 1) {
                        // Example: page 1 with perPage 4 leaves 4 items, and a following page 2
                        // call appends to make 8. A page 2 call made before page 1 just appends to
                        // whatever is already there.
                        categories.clear()
                    }
                    categories.addAll(categoriesData.categoryList)
                } else {
                    handleApiException(response)
                    isCategoriesLoadingFailure.value = true
                }
            } catch (e: Exception) {
                ErrorLog.logException(e, true)
                isCategoriesLoadingFailure.value = true
            } finally {
                // Reset in finally so an exception cannot leave the guard set and block every
                // later fetch.
                isCategoriesLoading.value = false
            }
        }
    }

    /**
     * Fetches articles and sections for a specific category or section.
     *
     * Supports three modes:
     * - Category mode: Fetch articles within a category
     * - Section mode: Fetch articles within a section
     * - Search mode: Fetch articles matching the given text
     *
     * Updates the navigation stack to track hierarchical browsing.
     *
     * @param appToken The application authentication token
     * @param categoryId The category ID (for category mode)
     * @param sectionId The section ID (for section mode)
     * @param searchText The search query (for search mode)
     */
    fun fetchSectionArticleList(appToken: String, categoryId: Int? = null, sectionId: Int? = null, searchText: String? = null) {
        // Same drop-if-busy guard as fetchCategories; requesting a second category or section
        // while one loads has no effect.
        if (isArticleListLoading.value) return
        isArticleListLoading.value = true
        isArticleListLoadingFailure.value = false
        viewModelScope.launch {
            try {
                // Page 1 with perPage 999 fetches the whole list in one request; articles are not
                // paged here.
                val response = apiService.getSectionArticleList(
                    appToken, categoryId, sectionId, searchText,
                    requiresCounts = true,
                    page = 1,
                    perPage = 999,
                    isChatWidgetRequest = true
                )
                if (response.isSuccess && response.data != null) {
                    val articleListData = gson.fromJson(response.data.toString(), SectionArticleListResponse::class.java)
                    // Update current state
                    currentCategoryTitle.value = articleListData.title
                    currentCategoryDescription.value = articleListData.description
                    // IDs come from the arguments, not the response, so a search-mode call with
                    // both IDs null sets both current IDs to null.
                    currentCategoryId.value = categoryId
                    currentSectionId.value = sectionId
                    // Track if we're in search mode
                    isSearchActive.value = !searchText.isNullOrBlank()
                    // Update article list
                    currentArticleList.clear()
                    // isSearchActive follows searchText here: a null or blank text turns search
                    // mode off even if searchArticles turned it on.
                    currentArticleList.addAll(articleListData.result)
                    // Update navigation stack
                    if (categoryId != null && sectionId == null) {
                        // Category level - reset the stack for this category
                        navigationStack.clear()
                        // Opening a category discards any deeper levels, so the stack restarts
                        // with exactly one CATEGORY entry. A call with neither ID, as in search
                        // mode, leaves the stack untouched.
                        navigationStack.add(NavigationItem(
                            id = categoryId,
                            title = articleListData.title,
                            type = NavigationType.CATEGORY,
                            description = articleListData.description,
                            articleList = articleListData.result.toList()
                        ))
                    } else if (sectionId != null) {
                        // Section level - push the section unless it is already on top
                        val lastItem = navigationStack.lastOrNull()
                        // On an empty stack lastItem is null, which differs from sectionId, so the
                        // section is pushed. Example: with stack [category 5, section 12],
                        // reloading section 12 adds nothing, while loading section 13 pushes a
                        // third entry.
                        if (lastItem?.id != sectionId || lastItem?.type != NavigationType.SECTION) {
                            // toList copies the result, so later clears of currentArticleList do
                            // not empty the saved level.
                            navigationStack.add(NavigationItem(
                                id = sectionId,
                                title = articleListData.title,
                                type = NavigationType.SECTION,
                                description = articleListData.description,
                                articleList = articleListData.result.toList()
                            ))
                        }
                    }
                } else {
                    handleApiException(response)
                    // The article list and navigation state from the previous successful load stay
                    // on screen alongside this failure flag.
                    isArticleListLoadingFailure.value = true
                }
            } catch (e: Exception) {
                ErrorLog.logException(e, true)
                isArticleListLoadingFailure.value = true
            } finally {
                isArticleListLoading.value = false
            }
        }
    }

    /**
     * Performs a search across all knowledge base articles.
     *
     * Updates the search results and activates search mode.
     *
     * @param appToken The application authentication token
     * @param query The search query string
     */
    fun searchArticles(appToken: String, query: String) {
        // Blank input clears results and returns without a request; isSearchActive and searchQuery
        // keep their previous values.
        if (query.isBlank()) {
            searchResults.clear()
            isSearchLoading.value = false
            return
        }
        // A non-blank query arriving while a search runs is ignored, and searchQuery stays at the
        // earlier text.
        if (isSearchLoading.value) return
        isSearchLoading.value = true
        isSearchLoadingFailure.value = false
        // Set before the request, so the query and search mode are visible even if the request
        // later fails.
        searchQuery.value = query  // Track current search query
        isSearchActive.value = true  // Activate search mode
        viewModelScope.launch {
            try {
                val response = apiService.searchKbArticles(appToken, query, page = 1, perPage = 999, isChatWidgetRequest = true)
                // response.data may arrive as raw JSON text or as an already parsed object; a
                // string is parsed directly, and anything else is turned into a tree by Gson.
                if (response.isSuccess && response.data != null) {
                    // Parse the response data
                    val dataElement: JsonElement = when (response.data) {
                        is String -> JsonParser.parseString(response.data as String)
                        else -> gson.toJsonTree(response.data)
                    }
                    var searchList = emptyList<SearchResultItem>()
                    // Only a top-level JSON array is read; an object or primitive yields an empty
                    // result list rather than an error.
                    if (dataElement.isJsonArray) {
                        searchList = gson.fromJson(dataElement, Array<SearchResultItem>::class.java).toList()
                    }
                    // Cleared and refilled only after the response arrives, so the old results
                    // stay visible while the request runs.
                    searchResults.clear()
                    searchResults.addAll(searchList)
                } else {
                    handleApiException(response)
                    isSearchLoadingFailure.value = true
                    // Cleared on failure so results from an earlier query are not shown beside the
                    // failure state.
                    searchResults.clear()
                }
            } catch (e: Exception) {
                ErrorLog.logException(e, true)
                isSearchLoadingFailure.value = true
                searchResults.clear()
            } finally {
                isSearchLoading.value = false
            }
        }
    }

    /**
     * Navigates back to the previous level in the category hierarchy.
     *
     * Pops the current level from the navigation stack and restores the
     * previous category or section context.
     *
     * @return true if navigation was successful, false if already at root level
     */
    fun navigateBack(): Boolean {
        // An empty stack has nothing to pop, so nothing changes.
        if (navigationStack.isEmpty()) return false
        // Remove the current item
        navigationStack.removeAt(navigationStack.lastIndex)
        // Get the previous item
        val previousItem = navigationStack.lastOrNull()
        // Popping the only entry leaves the stack empty; the method then returns false and keeps
        // the current title, list and IDs as they were.
        if (previousItem != null) {
            // Update current state to previous item
            currentCategoryTitle.value = previousItem.title
            currentCategoryDescription.value = previousItem.description
            currentArticleList.clear()
            // Restores the stored copy instead of re-fetching, so the list is exactly as it was
            // when that level was loaded.
            currentArticleList.addAll(previousItem.articleList)
            when (previousItem.type) {
                NavigationType.CATEGORY -> {
                    currentCategoryId.value = previousItem.id
                    currentSectionId.value = null
                }
                NavigationType.SECTION -> {
                    // Only the section ID changes here; currentCategoryId keeps its value.
                    currentSectionId.value = previousItem.id
                }
                // An article level keeps the category and section it was opened from.
                NavigationType.ARTICLE -> Unit
            }
            // Reset search state and suppress next debounced search to avoid re-fetch
            isSearchActive.value = false
            searchQuery.value = ""
            suppressDebouncedSearch.value = true
            return true
        }
        return false
    }

    /**
     * Filters categories locally without making API calls.
     *
     * Performs case-insensitive filtering on category names and descriptions.
     * Returns all categories if the query is blank.
     *
     * @param query The filter query string
     * @return Filtered list of categories matching the query
     */
    fun filterCategoriesLocally(query: String): List<CategoryInfo> {
        if (query.isBlank()) {
            // Returns the observable list itself, not a copy, so the result changes when later
            // pages are added.
            return categories
        }
        // A category matches on its name or on a non-null description, and a null description
        // never matches. Example: the query "pay" matches the name "Payments" regardless of case.
        return categories.filter { category ->
            category.name.contains(query, ignoreCase = true) ||
                    category.description?.contains(query, ignoreCase = true) == true
        }
    }
}

/**
 * Converts a search result into a section article item, carrying over only its id, title and slug
 * title.
 */
fun SearchResultItem.toSectionArticleItem(): SectionArticleItem = SectionArticleItem(
    this.id,
    this.title,
    this.slugTitle,
    0,
    false,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    0
)
