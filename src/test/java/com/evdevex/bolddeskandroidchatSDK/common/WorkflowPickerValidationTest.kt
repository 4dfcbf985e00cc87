/*
 * Tests validateWorkflowPickerInput, which returns a pair of validity and error text for a picker
 * selection, judged by the form's required flag and its min and max item counts.
 */
package com.evdevex.bolddeskandroidchatSDK.common

import androidx.test.core.app.ApplicationProvider
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.models.FormDetails
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkflowPickerValidationTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * n distinct items with ids "1" to "n".
     */
    private fun items(n: Int) = (1..n).map { DropdownItemModel(displayName = "Item $it", id = "$it") }

    @Test
    fun requiredSelectionAndItemCountRange() {
        val multi = FormDetails(fieldValueType = "list-multi", validate = FormDetails.Validate(min = "2", max = "3"))
        // A required multi-select with nothing chosen gets the multi wording; with min 2 and max
        // 3, one item is too few, three pass, and four are too many.
        assertEquals(false to "Select one or more from below", validateWorkflowPickerInput(context, emptyList(), multi))
        assertEquals(false to "Select at least 2 items.", validateWorkflowPickerInput(context, items(1), multi))
        assertEquals(true to "", validateWorkflowPickerInput(context, items(3), multi))
        assertEquals(false to "Select at most 3 items.", validateWorkflowPickerInput(context, items(4), multi))

        // an optional form accepts no selection; the form's own error text wins over the default
        val single = FormDetails(isRequired = false, validate = FormDetails.Validate(max = "1", customErrorMsg = "Pick one"))
        // The custom message replaces the default: two items exceed max 1 and report "Pick one".
        assertEquals(true to "", validateWorkflowPickerInput(context, emptyList(), single))
        assertEquals(false to "Pick one", validateWorkflowPickerInput(context, items(2), single))
        // A default FormDetails rejects an empty selection with the single-choice wording.
        assertEquals(false to "Select one from below", validateWorkflowPickerInput(context, emptyList(), FormDetails()))
    }
}
