/*
 * Checks that KnowledgeBaseViewModel.navigateBack pops navigationStack one level per call and
 * restores that level's title, description, ids and article list from the NavigationItem now on
 * top, with no server involved. From article 99 the calls restore Refunds, then Invoices, then
 * Billing. The fourth call removes Billing and returns false, leaving the stack empty.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import androidx.test.core.app.ApplicationProvider
import com.evdevex.bolddeskandroidchatSDK.models.SectionArticleItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KnowledgeBaseViewModelTest {
    /**
     * An article with only the id, title and slug set. Every other argument is null, zero or
     * false.
     */
    private fun article(id: Int) = SectionArticleItem(id, "a$id", "a-$id", 0, false, null, null, null, null, null, null, null, null, null, null, 0)

    @Test
    fun navigateBackRestoresEachEarlierLevelWithoutFetching() {
        val vm = KnowledgeBaseViewModel(ApplicationProvider.getApplicationContext())
        vm.navigationStack.addAll(listOf(
            NavigationItem(5, "Billing", NavigationType.CATEGORY, "All billing", listOf(article(1))),
            NavigationItem(12, "Invoices", NavigationType.SECTION, null, listOf(article(2))),
            NavigationItem(13, "Refunds", NavigationType.SECTION, null, listOf(article(3))),
            NavigationItem(99, "An article", NavigationType.ARTICLE)
        ))
        // The category and the search flag are set so the test can see navigateBack keep the first
        // and turn off the second.
        vm.currentCategoryId.value = 5
        vm.isSearchActive.value = true

        assertTrue(vm.navigateBack())
        assertEquals("Refunds", vm.currentCategoryTitle.value)
        assertEquals(listOf(3), vm.currentArticleList.map { it.id })

        assertTrue(vm.navigateBack())
        assertEquals(12, vm.currentSectionId.value)
        assertEquals(5, vm.currentCategoryId.value)
        assertFalse(vm.isSearchActive.value)
        assertTrue(vm.suppressDebouncedSearch.value)

        assertTrue(vm.navigateBack())
        assertEquals("All billing", vm.currentCategoryDescription.value)
        assertNull(vm.currentSectionId.value)
        assertFalse(vm.navigateBack())
        assertTrue(vm.navigationStack.isEmpty())
    }
}
