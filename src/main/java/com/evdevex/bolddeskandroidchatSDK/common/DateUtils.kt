package com.evdevex.bolddeskandroidchatSDK.common

import android.content.Context
import android.text.format.DateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Converts an ISO 8601 date string to [ZonedDateTime] using the system default time zone.
 *
 * @param isoString The ISO date string to convert. Returns null if the input is null, blank, or invalid.
 */
fun convertISOStringToZonedDateTime(isoString: String?): ZonedDateTime? {
    // Null, empty and whitespace-only input returns null before any parsing.
    if (isoString.isNullOrBlank()) return null

    val systemZone = ZoneId.systemDefault()

    return try {
        // First accepts strings with an offset or zone, such as ones ending in Z or +05:30, and
        // keeps that zone instead of converting to the system zone.
        ZonedDateTime.parse(isoString)
    } catch (e: DateTimeParseException) {
        try {
            // Next tries a date-time without an offset, the form dateTimeISOFormatter writes, and
            // treats it as wall time in the system zone.
            val localDateTime = LocalDateTime.parse(isoString)
            localDateTime.atZone(systemZone)
        } catch (e: DateTimeParseException) {
            try {
                // Finally tries a plain yyyy-MM-dd, placed at the start of that day in the system
                // zone. Anything else returns null, and only DateTimeParseException is caught.
                val localDate = LocalDate.parse(isoString)
                localDate.atStartOfDay(systemZone)
            } catch (e: DateTimeParseException) {
                null
            }
        }
    }
}

fun formatZonedDateTimeToMMDDYYYY(dateTime: ZonedDateTime): String =
    dateTime.format(DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.getDefault()))

fun formatZonedDateTimeToMMDDYYYYhhmmA(dateTime: ZonedDateTime): String =
    dateTime.format(DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.getDefault()))

/**
 * True for a date in the form the date picker writes, yyyy-MM-dd.
 */
fun isValidDateFormat(value: String): Boolean =
    try { LocalDate.parse(value); true } catch (e: DateTimeParseException) { false }

/**
 * True for an ISO date-time, with or without an offset (the date-time picker writes
 * yyyy-MM-dd'T'HH:mm).
 */
fun isValidDateTimeFormat(value: String): Boolean =
    value.contains('T') && convertISOStringToZonedDateTime(value) != null

/**
 * Time of day of a message, in the device's zone and the SDK language, in 24-hour or 12-hour form
 * as the device is set. Empty when the time cannot be parsed.
 */
fun getChatMessageTime(context: Context, isoTime: String, language: String): String {
    val time = convertISOStringToZonedDateTime(isoTime) ?: return ""
    val pattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "hh:mm a"
    val locale = if (language.isBlank()) Locale.getDefault() else Locale.forLanguageTag(language)
    return time.withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern, locale))
}
