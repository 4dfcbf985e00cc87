/*
 * Tests the date and date-time form fields. DateTimeFieldView's dialog must open on the value the
 * field shows and combine the day picked on its Date tab with the time picked on its Time tab.
 * updateSelectedDate must turn a picker selection into the same calendar day when the default time
 * zone is behind UTC.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evdevex.bolddeskandroidchatSDK.resumeComposeDispatcher
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DateAndDateTimePickerTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun dateTimeDialogStartsAtTheShownValueAndKeepsBothTabsChoices() {
        // Holds what the field reports through updateSelectedDateTime when Apply is pressed.
        var stored: String? = null
        resumeComposeDispatcher()
        rule.setContent {
            // The stored value is an ISO local date-time without seconds, which the field shows as
            // day, short month, year and a 12-hour time.
            DateTimeFieldView("When", selectedDateTime = "2026-03-10T09:30", updateSelectedDateTime = { stored = it },
                errorMessage = mutableStateOf(""), isValid = mutableStateOf(true))
        }

        // Tapping the shown value opens the dialog at that date and time.
        rule.onNodeWithText("10 Mar 2026, 09:30 AM").performClick()
        rule.onNodeWithText("Thursday, March 12, 2026").performClick()
        rule.onNodeWithText("Time").performClick()
        // Choosing PM on the 09:30 time turns it into 21:30.
        rule.onNodeWithText("PM").performClick()
        // Switching back to Date and then to Time again checks that neither tab loses its pick.
        rule.onNodeWithText("Date").performClick()
        rule.onNodeWithText("Time").performClick()
        rule.onNodeWithText("Apply").performClick()

        // The new day and the PM hour are both kept, and the minutes are unchanged.
        assertEquals("2026-03-12T21:30", stored)
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test
    fun pickedDayIsTheSameDayWestOfUtc() {
        val zone = TimeZone.getDefault()
        // New York is behind UTC, so a UTC midnight falls on the evening before in local time, and
        // a conversion through the local zone would give the previous day.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            val day = LocalDate.of(2026, 3, 12)
            // The selection is given as the UTC midnight of the day in milliseconds.
            val state = DatePickerState(Locale.US, day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
            val selected = mutableStateOf(LocalDate.MIN)
            updateSelectedDate(state, selected)
            assertEquals(day, selected.value)
        } finally {
            // Restores the default zone so that later tests keep theirs.
            TimeZone.setDefault(zone)
        }
    }
}
