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
 * Converts an ISO 8601 string to [ZonedDateTime]: a string with an offset or zone keeps it, a
 * date-time without one and a plain yyyy-MM-dd are placed in the system zone. Null for null, blank
 * or invalid input.
 */
fun convertISOStringToZonedDateTime(isoString: String?): ZonedDateTime? {
    if (isoString.isNullOrBlank()) return null
    val systemZone = ZoneId.systemDefault()
    return try {
        ZonedDateTime.parse(isoString)
    } catch (e: DateTimeParseException) {
        try {
            LocalDateTime.parse(isoString).atZone(systemZone)
        } catch (e: DateTimeParseException) {
            try {
                LocalDate.parse(isoString).atStartOfDay(systemZone)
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
