/*
 * Copies a date picker's selection into a Compose state as a LocalDate, reading the epoch
 * milliseconds in UTC, where the picker puts the chosen day's midnight.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@OptIn(ExperimentalMaterial3Api::class)
fun updateSelectedDate(datePickerState: DatePickerState, selectedDate: MutableState<LocalDate>) {
    // With no date selected, the state keeps its previous value.
    datePickerState.selectedDateMillis?.let {
        selectedDate.value = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
    }
}
