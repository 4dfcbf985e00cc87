/*
 * Renders tappable form fields for picking either a date or a date with a time, each showing its
 * current value in a bordered row and opening a Material 3 dialog when tapped. DateFieldView and
 * DateTimeFieldView only fix includeTime and delegate to DatePickerBase, which parses the caller's
 * string for display, bounds the dialog by minimum and maximum dates, and on confirm sends a new
 * ISO-style string back through updateSelectedDate and the optional validator. DatePickerModal
 * serves the date-only case, while DateTimePickerModal keeps a tabbed date and time selection in
 * local state until Apply is pressed. Both dialogs exchange days with the Material picker as
 * UTC-midnight milliseconds. convertISOStringToZonedDateTime turns every incoming string into a
 * zoned value or null.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.TimePickerLayoutType
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.common.Constants
import com.evdevex.bolddeskandroidchatSDK.common.convertISOStringToZonedDateTime
import com.evdevex.bolddeskandroidchatSDK.ui.CustomIcons
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.view.widgets.CommonWidgets

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Formats a date as a two-digit day, an abbreviated month name and a four-digit year in the device
 * locale, so the month text varies with the language.
 */
private val dateFormatterForDisplay = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault())

/**
 * Output pattern for date-only values handed to updateSelectedDate; LocalDate.parse in
 * convertISOStringToZonedDateTime reads this form back, so a stored value displays again
 * unchanged.
 */
private val dateISOFormatter       = DateTimeFormatter.ofPattern("yyyy-MM-dd")

/**
 * Output pattern for date-time values: the local wall-clock date, hour and minute, with no seconds
 * and no zone, so a 9:05 pm choice ends in T21:05. Because the string carries no offset, it is
 * read back as a LocalDateTime and placed in the system zone.
 */
private val dateTimeISOFormatter   = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

/**
 * Date-only field; it always emits yyyy-MM-dd strings, while selectedDate may be any form
 * convertISOStringToZonedDateTime accepts.
 */
@Composable
fun DateFieldView(
    placeholder: String,
    minDate: String? = null,
    maxDate: String? = null,
    selectedDate: String? = null,
    updateSelectedDate: (String) -> Unit,
    validation: ((String) -> Boolean)? = null,
    errorMessage: MutableState<String>,
    isValid: MutableState<Boolean>,
) {
    DatePickerBase(
        placeholder = placeholder,
        minDate = minDate,
        maxDate = maxDate,
        selectedDate = selectedDate,
        updateSelectedDate = updateSelectedDate,
        validation = validation,
        errorMessage = errorMessage,
        isValid = isValid,
        includeTime = false // Only date
    )
}

/**
 * Date-and-time field; it emits yyyy-MM-dd'T'HH:mm strings in local time and accepts the same
 * input forms as the date field.
 */
@Composable
fun DateTimeFieldView(
    placeholder: String,
    minDate: String? = null,
    maxDate: String? = null,
    selectedDateTime: String? = null,
    updateSelectedDateTime: (String) -> Unit,
    validation: ((String) -> Boolean)? = null,
    errorMessage: MutableState<String>,
    isValid: MutableState<Boolean>,
) {
    DatePickerBase(
        placeholder = placeholder,
        minDate = minDate,
        maxDate = maxDate,
        selectedDate = selectedDateTime,
        updateSelectedDate = updateSelectedDateTime,
        validation = validation,
        errorMessage = errorMessage,
        isValid = isValid,
        includeTime = true // date and time
    )
}

/**
 * The visible row shows only the caller's selectedDate, so its text changes only after the caller
 * stores the emitted string and recomposes with it. The dialog instead starts from
 * pickerStartDateTime, which holds the last confirmed choice.
 */
@Composable
private fun DatePickerBase(
    placeholder: String,
    minDate: String?,
    maxDate: String?,
    selectedDate: String?,
    updateSelectedDate: (String) -> Unit,
    validation: ((String) -> Boolean)?,
    errorMessage: MutableState<String>,
    isValid: MutableState<Boolean>,
    includeTime: Boolean // for date / datetime
) {

    // Shared by the clickable row and the focus collector below, so isFocused reflects interaction
    // with this field.
    val interactionSource = remember { MutableInteractionSource() }

    val isFocused by interactionSource.collectIsFocusedAsState()

    // Keyed on includeTime, so the formatter is rebuilt only when the mode changes. In this
    // pattern, hh with a is a 12-hour clock with an AM/PM marker, so 14:30 shows as 02:30 PM in an
    // English locale.
    val displayFormatter = remember(includeTime) {
        // Define the desired format here (e.g., "dd MMM yyyy, hh:mm a")
        val pattern = if (includeTime) "dd MMM yyyy, hh:mm a" else "dd MMM yyyy"
        DateTimeFormatter.ofPattern(pattern, Locale.getDefault())
    }

    // Re-parsed whenever the caller passes a new selectedDate. It is null for a null, blank or
    // unparseable string, which makes the row fall back to the placeholder.
    val tempDateTime = remember(selectedDate) { convertISOStringToZonedDateTime(selectedDate) }

    // Parsed once per maxDate value and used only to seed pickerStartDateTime.
    val maxDateTime = remember(maxDate) { convertISOStringToZonedDateTime(maxDate) }

    // Controls whether a dialog is in composition. Confirming, dismissing or confirming an empty
    // selection all set it back to false, which also discards the dialog's internal state.
    val showPicker = remember { mutableStateOf(false) }

    // Holds the dialog's starting value: the shown selectedDate when it parses, else the date and
    // time of maxDate, otherwise the current date and time. The remember has no key, so a later
    // change to maxDate does not reset it. Each confirmed choice is written back here and becomes
    // the start value the next time the dialog opens.
    val pickerStartDateTime = remember {
        mutableStateOf(
            DateTime(
                tempDateTime?.toLocalDate() ?: maxDateTime?.toLocalDate() ?: LocalDate.now(),
                tempDateTime?.toLocalTime() ?: maxDateTime?.toLocalTime() ?: LocalTime.now()
            )
        )
    }


    // The field and its error text stack in this column; the dialog is composed after it, outside
    // the column.
    Column(modifier = Modifier.fillMaxWidth()) {

        // An invalid state takes precedence and draws the error color; in every other case the
        // border is borderPrimary.
        val borderColor = if(!isValid.value) {
            ColorTheme.textErrorPrimary
        } else {
            when {
                isFocused -> ColorTheme.borderPrimary
                else -> ColorTheme.borderPrimary
            }
        }

        // The whole row is the tap target, not just the icon. Passing indication null removes the
        // ripple effect.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(
                    RoundedCornerShape(8.dp)
                )
                .background(ColorTheme.bgPrimary)
                .border(
                    width = 1.dp,
                    color = borderColor,
                    shape = RoundedCornerShape(8.dp)
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) {
                    // Only opens the dialog; nothing is written until a picker confirms.
                    showPicker.value = true
                }
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Formats in the parsed value's own zone, so an input carrying an explicit offset is
            // shown in that offset rather than converted to the device zone.
            val displayText = tempDateTime?.format(displayFormatter)

            // The placeholder color signals that no value parsed.
            Text(
                text = displayText ?: placeholder,
                modifier = Modifier.weight(1f),
                color = if (displayText != null) ColorTheme.textPrimary else ColorTheme.textPlaceholder,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
            CommonWidgets.CustomIcon(
                icon = if (includeTime) CustomIcons.DATE_TIME else CustomIcons.CALENDAR,
                size = 24,
                tint = ColorTheme.fgQuarterary
            )
        }

        // The caller supplies errorMessage; this composable only decides when to show it, based on
        // isValid.
        if (!isValid.value) {
            Text(
                text = errorMessage.value,
                modifier = Modifier.padding(start = 8.dp, top = 2.dp),
                color = ColorTheme.textErrorPrimary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // The dialog is composed only while open, so the remember calls inside are recomputed each
    // time it opens.
    if (showPicker.value) {
        // Without a caller minDate, the lower bound is element 0 of the
        // Constants.MIN_MAX_DATE_RANGE entry for "datetime" or "date". The !! requires that key to
        // exist. If the chosen string fails to parse, the bound becomes null and the lower side is
        // left open.
        val effectiveMinDate = remember(minDate, includeTime) {
            convertISOStringToZonedDateTime(
                minDate ?: Constants.MIN_MAX_DATE_RANGE[if (includeTime) "datetime" else "date"]!![0]
            )
        }

        // Same fallback for the upper bound, using element 1 of that entry.
        val effectiveMaxDate = remember(maxDate, includeTime) {
            convertISOStringToZonedDateTime(
                maxDate ?: Constants.MIN_MAX_DATE_RANGE[if (includeTime) "datetime" else "date"]!![1]
            )
        }


        // Only dates are bounded: just the LocalDate part of each bound is passed down, so the
        // time of day is never limited by minDate or maxDate.
        if (includeTime) {
            // On confirm, the code stores the choice for the next opening, emits the ISO string,
            // validates that same string and then closes the dialog. When no validation is given,
            // isValid is left unchanged.
            DateTimePickerModal(
                initialDateTime = pickerStartDateTime.value,
                minDate = effectiveMinDate?.toLocalDate(),
                maxDate = effectiveMaxDate?.toLocalDate(),
                onConfirm = { dateTime ->
                    pickerStartDateTime.value = dateTime
                    val zonedDateTime = ZonedDateTime.of(
                        /* date = */ dateTime.date,
                        /* time = */ dateTime.time,
                        /* zone = */ ZoneId.systemDefault()
                    )
                    val isoString = dateTimeISOFormatter.format(zonedDateTime)
                    updateSelectedDate.invoke(isoString)
                    validation?.let {
                        // The validator receives exactly the emitted string, so its verdict
                        // matches what the caller stored.
                        isValid.value = it(isoString)
                    }
                    showPicker.value = false
                },
                onDismiss = { showPicker.value = false }
            )
        } else {
            // Only the date is passed. The copy below keeps the time part of pickerStartDateTime,
            // so date mode never overwrites it. A null date emits nothing but still closes the
            // dialog.
            DatePickerModal(
                initialDate = pickerStartDateTime.value.date,
                minDate = effectiveMinDate?.toLocalDate(),
                maxDate = effectiveMaxDate?.toLocalDate(),
                onDateSelected = { localDate ->
                    localDate?.let { dateOnly ->

                        pickerStartDateTime.value =
                            pickerStartDateTime.value.copy(date = dateOnly)
                        // The zone has no effect on the result, because dateISOFormatter prints
                        // only year, month and day of the chosen LocalDate.
                        val zonedDateTime = dateOnly.atStartOfDay(ZoneId.systemDefault())
                        val isoString = dateISOFormatter.format(zonedDateTime)
                        updateSelectedDate.invoke(isoString)
                        validation?.let {
                            isValid.value = it(isoString)
                        }
                    }
                    showPicker.value = false
                },
                onDismiss = { showPicker.value = false }
            )
        }
    }
}

/**
 * Displays a modal date picker dialog.
 *
 * @param onDateSelected The callback triggered when a date is applied.
 *                      It provides the user's selection as a [LocalDate] object (or `null` if no date is selected).
 *
 * @param onDismiss Called when the date picker is dismissed without selection.
 *
 * @param initialDate The initially selected date. Defaults to the current date.
 *
 * @param minDate The minimum selectable date. If null, there is no lower limit.
 *
 * @param maxDate The maximum selectable date. If null, there is no upper limit.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePickerModal(
    onDateSelected: (LocalDate?) -> Unit,
    onDismiss: () -> Unit,
    initialDate: LocalDate = LocalDate.now(),
    minDate: LocalDate? = null,
    maxDate: LocalDate? = null
) {
    // The Material picker identifies a day by its UTC midnight in milliseconds; for example, epoch
    // day 1 becomes 86,400,000. Using UTC rather than the device zone keeps the highlighted day
    // equal to initialDate in any time zone.
    val initialDateMillis = remember(initialDate) {
        initialDate.atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli()
    }

    // The bounds use the same UTC-midnight scale, so the direct comparison in isSelectableDate is
    // inclusive at both ends. A day equal to minDate has exactly minDateMillis and passes the >=
    // test.
    val minDateMillis = remember(minDate) {
        minDate?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
    }
    val maxDateMillis = remember(maxDate) {
        maxDate?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
    }

    // Keyed on both bounds, so a new bounds object is created only when a bound changes; a null
    // bound leaves that side open.
    val selectableDates = remember(minDateMillis, maxDateMillis) {
        object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                return (minDateMillis == null || utcTimeMillis >= minDateMillis) &&
                        (maxDateMillis == null || utcTimeMillis <= maxDateMillis)
            }
        }
    }

    // Remembered state whose selection survives recomposition for as long as the dialog stays
    // open.
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = initialDateMillis,
        selectableDates = selectableDates
    )

    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            CommonWidgets.AppButton(
                text = stringResource(R.string.apply),
                onClick = {
                    // The picker reports the selected day as UTC midnight
                    val selectedDate = datePickerState.selectedDateMillis?.let {
                        // Reads the milliseconds back in UTC so the LocalDate matches the tapped
                        // day. Reading them in a zone behind UTC would give the previous day.
                        Instant.ofEpochMilli(it)
                            .atZone(ZoneOffset.UTC)
                            .toLocalDate()
                    }
                    onDateSelected(selectedDate)
                },
                Modifier.height(40.dp)
            )
        },
        dismissButton = {
            CommonWidgets.AppButton(
                text = stringResource(R.string.cancel),
                onClick = onDismiss,
                Modifier.height(40.dp),
                isGhost = true
            )
        },
        shape = RoundedCornerShape(8.dp),
        colors = DatePickerDefaults.colors(containerColor = ColorTheme.bgPrimary)
    ) {
        // Uses the same styled calendar as the date tab of DateTimePickerModal.
        DatePickerWidget(
            datePickerState = datePickerState
        )
    }
}

/**
 * Displays a modal date-time picker dialog with date and time selection.
 *
 * @param initialDateTime The initially selected date and time. If null, defaults to current date/time.
 * @param minDate The minimum selectable date (optional).
 * @param maxDate The maximum selectable date (optional).
 * @param onConfirm Callback with the selected [DateTime] (date + time).
 * @param onDismiss Callback when dialog is dismissed without selection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateTimePickerModal(
    initialDateTime: DateTime?,
    minDate: LocalDate? = null,
    maxDate: LocalDate? = null,
    onConfirm: (DateTime) -> Unit,
    onDismiss: () -> Unit
) {
    // A null initialDateTime falls back to the current date and time; DatePickerBase always passes
    // a non-null value.
    val effectiveDateTime = initialDateTime ?: DateTime(
        date = LocalDate.now(),
        time = LocalTime.now()
    )

    // State for temporary selection within dialog
    val tempDate = remember { mutableStateOf(effectiveDateTime.date) }
    // Selections live in these states until Apply. Cancel or a tap outside discards them, because
    // onConfirm is never called. They are created once per opening, since the dialog leaves
    // composition when closed.
    val tempTime = remember { mutableStateOf(effectiveDateTime.time) }
    // Any value other than 0 renders the time tab, per the when below.
    val selectedTabIndex = remember { mutableStateOf(0) } // 0 = Date, 1 = Time

    // Convert dates to milliseconds (UTC)
    val initialDateMillis = remember(tempDate.value) {
        // Same UTC-midnight conversion as in DatePickerModal; it sets the day highlighted when the
        // date tab opens, which is the day chosen so far.
        tempDate.value.atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli()
    }

    // Create selectable dates callback
    val selectableDates = remember(minDate, maxDate) {
        // Unlike DatePickerModal, this compares calendar days rather than milliseconds, so any
        // instant within a bound day counts. Both ends are inclusive through the !isBefore and
        // !isAfter checks.
        object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                val date = Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate()
                return (minDate == null || !date.isBefore(minDate)) &&
                        (maxDate == null || !date.isAfter(maxDate))
            }
        }
    }

    // Apply always confirms both temporary values. If the user never opens the time tab, tempTime
    // is still the initial time.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            CommonWidgets.AppButton(
                text = stringResource(R.string.apply),
                onClick = {
                    onConfirm(DateTime(tempDate.value, tempTime.value))
                },
                Modifier.height(40.dp)
            )
        },
        dismissButton = {
            CommonWidgets.AppButton(
                text = stringResource(R.string.cancel),
                onClick = onDismiss,
                Modifier.height(40.dp),
                isGhost = true
            )
        },
        shape = RoundedCornerShape(12.dp),
        colors = DatePickerDefaults.colors(
            containerColor = ColorTheme.bgPrimary
        )
    ) {
        // The Card and the Column give the tabs and pickers the same background as the dialog
        // container.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) {
            Column(
                modifier = Modifier.background(ColorTheme.bgPrimary),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The indicator is placed from tabPositions at the selected index, so the index
                // must stay 0 or 1 to match the two tabs.
                TabRow(
                    selectedTabIndex = selectedTabIndex.value,
                    containerColor = ColorTheme.bgPrimary,
                    indicator = { tabPositions ->
                        TabRowDefaults.SecondaryIndicator(
                            modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex.value]),
                            color = ColorTheme.bgBrandSolid
                        )
                    }
                ) {
                    Tab(
                        selected = selectedTabIndex.value == 0,
                        onClick = { selectedTabIndex.value = 0 },
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(vertical = 16.dp)
                        ) {
                            CommonWidgets.CustomIcon(
                                icon = CustomIcons.CALENDAR, // Calendar icon
                                size = 20,
                                tint = ColorTheme.textPrimary
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = stringResource(R.string.date),
                                style = MaterialTheme.typography.bodyLarge,
                                color = ColorTheme.textPrimary
                            )
                        }
                    }

                    Tab(
                        selected = selectedTabIndex.value == 1,
                        onClick = { selectedTabIndex.value = 1 }
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(vertical = 16.dp)
                        ) {
                            CommonWidgets.CustomIcon(
                                icon = "\ue851", // Clock icon
                                tint = ColorTheme.textPrimary,
                                size = 20
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = stringResource(R.string.time),
                                style = MaterialTheme.typography.bodyLarge,
                                color = ColorTheme.textPrimary
                            )
                        }
                    }
                }

                // Only one picker is composed at a time. Each branch feeds its choice into
                // tempDate or tempTime through a LaunchedEffect, and that is how the Apply button
                // sees the selection.
                when (selectedTabIndex.value) {
                    0 -> {
                        // Date Picker
                        val datePickerState = rememberDatePickerState(
                            initialSelectedDateMillis = initialDateMillis,
                            selectableDates = selectableDates
                        )

                        DatePickerWidget(
                            datePickerState = datePickerState
                        )

                        // Real-time update of date selection
                        val selectedDateMillis = datePickerState.selectedDateMillis
                        // Keyed on the milliseconds read during composition, so it runs again each
                        // time the user taps a new day. A null selection leaves tempDate
                        // unchanged, and an equal date skips the write.
                        LaunchedEffect(selectedDateMillis) {
                            val selectedDate = datePickerState.selectedDateMillis?.let {
                                // The UTC conversion mirrors how initialDateMillis was built, so
                                // on the first run it yields tempDate again and the
                                // equality check skips the write.
                                Instant.ofEpochMilli(it)
                                    .atZone(ZoneId.of("UTC"))
                                    .toLocalDate()
                            }
                            if (selectedDate != null && tempDate.value != selectedDate) {
                                tempDate.value = selectedDate
                            }
                        }
                    }
                    else -> {
                        // Time Picker
                        val timePickerState = rememberTimePickerState(
                            initialHour = tempTime.value.hour,
                            initialMinute = tempTime.value.minute,
                            is24Hour = false // 12-hour format
                        )

                        // The vertical layout stacks the clock above the period selector; with
                        // is24Hour false, that selector offers AM and PM.
                        TimePicker(
                            state = timePickerState,
                            modifier = Modifier
                                .padding(horizontal = 10.dp, vertical = 16.dp)
                                .fillMaxWidth(),
                            colors = TimePickerDefaults.colors(
                                // Background and container colors
                                containerColor = ColorTheme.bgPrimary,
                                periodSelectorBorderColor = ColorTheme.borderSecondary,

                                // Selected states
                                periodSelectorSelectedContainerColor = ColorTheme.bgBrandSolid,
                                periodSelectorSelectedContentColor = ColorTheme.bgPrimary,
                                timeSelectorSelectedContainerColor = ColorTheme.bgBrandSolid,
                                timeSelectorSelectedContentColor = ColorTheme.bgPrimary,

                                // Unselected states
                                periodSelectorUnselectedContainerColor = ColorTheme.bgPrimary,
                                periodSelectorUnselectedContentColor = ColorTheme.textPrimary,
                                timeSelectorUnselectedContainerColor = ColorTheme.bgPrimary,
                                timeSelectorUnselectedContentColor = ColorTheme.textPrimary
                            ),
                            layoutType = TimePickerLayoutType.Vertical
                        )

                        // Real-time update of time selection
                        val hour = timePickerState.hour
                        val minute = timePickerState.minute
                        // Runs again on each change of hour or minute, including the first
                        // composition. TimePickerState.hour is 0–23 even in 12-hour mode, so
                        // LocalTime.of accepts it and 3 PM is stored as 15:00; seconds are
                        // dropped.
                        LaunchedEffect(hour, minute) {
                            tempTime.value = LocalTime.of(timePickerState.hour, timePickerState.minute)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Single place for the calendar's colors and header padding. The mode toggle is hidden, so users
 * can pick a day only from the calendar, not by typing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePickerWidget(
    datePickerState: DatePickerState
) {
    DatePicker(
        state = datePickerState,
        colors = DatePickerDefaults.colors(
            containerColor = ColorTheme.bgPrimary,
            titleContentColor = ColorTheme.textSecondary,
            headlineContentColor = ColorTheme.textSecondary,
            weekdayContentColor = ColorTheme.textSecondary,
            subheadContentColor = ColorTheme.textSecondary,
            navigationContentColor = ColorTheme.textSecondary,
            yearContentColor = ColorTheme.textSecondary,
            disabledYearContentColor = ColorTheme.fgDisabled,
            currentYearContentColor = ColorTheme.textSecondary,
            selectedYearContentColor = ColorTheme.textSecondary,
            disabledSelectedYearContentColor = ColorTheme.fgDisabled,
            selectedYearContainerColor = ColorTheme.bgBrandSolid,
            disabledSelectedYearContainerColor = ColorTheme.bgPrimary,
            dayContentColor = ColorTheme.textSecondary,
            disabledDayContentColor = ColorTheme.fgDisabled,
            selectedDayContentColor = ColorTheme.bgPrimary,
            disabledSelectedDayContentColor = ColorTheme.fgDisabled,
            selectedDayContainerColor = ColorTheme.bgBrandSolid,
            disabledSelectedDayContainerColor = ColorTheme.bgPrimary,
            todayContentColor = ColorTheme.textSecondary,
            todayDateBorderColor = ColorTheme.bgBrandSolid,
            dayInSelectionRangeContentColor = ColorTheme.textSecondary,
            dayInSelectionRangeContainerColor = ColorTheme.bgPrimary,
            dateTextFieldColors = TextFieldDefaults.colors(
                focusedTextColor = ColorTheme.textSecondary,
                unfocusedTextColor = ColorTheme.textSecondary,
                disabledTextColor = ColorTheme.fgDisabled,
                focusedContainerColor = ColorTheme.bgPrimary,
                unfocusedContainerColor = ColorTheme.bgPrimary,
                focusedSupportingTextColor = ColorTheme.textSecondary,
                unfocusedSupportingTextColor = ColorTheme.textSecondary,
                disabledSupportingTextColor = ColorTheme.fgDisabled
            )
        ),
        title = {
            DatePickerDefaults.DatePickerTitle(
                displayMode = datePickerState.displayMode,
                modifier = Modifier.padding(start = 20.dp, top = 30.dp)
            )
        },
        headline = {
            DatePickerDefaults.DatePickerHeadline(
                selectedDateMillis = datePickerState.selectedDateMillis,
                displayMode = datePickerState.displayMode,
                dateFormatter = remember { DatePickerDefaults.dateFormatter() },
                modifier = Modifier.padding(start = 20.dp, bottom = 10.dp)
            )
        },
        showModeToggle = false
    )
}
