/*
 * Opens MultiSelectDropdownWidget with nothing selected, toggles one option and confirms with the
 * OK action. It checks that the sheet lists the options' display names and that only the toggled
 * option is reported back.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.resumeComposeDispatcher
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MultiSelectDropdownFieldTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun sheetListsOptionLabelsAndCommitsTheToggledOnes() {
        val options = listOf(DropdownItemModel(displayName = "Billing", id = "1"), DropdownItemModel(displayName = "Sales", id = "2"))
        var picked: List<DropdownItemModel>? = null
        resumeComposeDispatcher()
        // Passes the label, an empty starting selection, the callback that receives the committed
        // list, and a function returning the options.
        rule.setContent { MultiSelectDropdownWidget("Team", emptyList(), { picked = it }, { options }) }

        // Tapping the label opens the sheet of options.
        rule.onNodeWithText("Team").performClick()
        rule.onNodeWithText("Billing").assertExists()
        rule.onNodeWithText("Sales").performClick()
        // The OK text comes from resources, so the test does not depend on its wording.
        rule.onNodeWithText(ApplicationProvider.getApplicationContext<Context>().getString(R.string.ok_action)).performClick()

        // Billing was shown but not tapped, so the result holds Sales alone.
        assertEquals(listOf(options[1]), picked)
    }
}
