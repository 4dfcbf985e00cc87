/*
 * Writes a time picker's current hour and minute into a Compose state as a LocalTime, so seconds
 * and nanoseconds are always zero.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState
import java.time.LocalTime

@OptIn(ExperimentalMaterial3Api::class)
fun updateSelectedTime(timePickerState: TimePickerState, selectedTime: MutableState<LocalTime>) {
    selectedTime.value = LocalTime.of(timePickerState.hour, timePickerState.minute)
}
