/*
 * Restricts a Material 3 date picker to days within an inclusive range where either end may be
 * left open.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@OptIn(ExperimentalMaterial3Api::class)
class DateRangeSelectableDates(
    private val minDate: LocalDate?,
    private val maxDate: LocalDate?
) : SelectableDates {
    override fun isSelectableDate(utcTimeMillis: Long): Boolean {
        // The milliseconds are read in UTC to get the calendar day that is compared against the
        // bounds.
        val selectedDate =
            Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneId.of("UTC")).toLocalDate()
        // A null bound leaves that side open, and when min equals max only that one day passes.
        val afterMin = minDate == null || selectedDate >= minDate
        val beforeMax = maxDate == null || selectedDate <= maxDate
        return afterMin && beforeMax
    }
}
