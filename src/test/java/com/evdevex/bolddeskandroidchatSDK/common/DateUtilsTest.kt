/*
 * Checks the date helpers: parsing ISO forms into ZonedDateTime, formatting them for display,
 * validating date and date-time strings, and showing a message's UTC timestamp in the device zone
 * under the 12 or 24 hour setting. The message-time test changes the process-wide default zone and
 * restores it in finally.
 */
package com.evdevex.bolddeskandroidchatSDK.common

import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DateUtilsTest {
    @Test
    fun parsesTheIsoFormsThePickersWriteAndRejectsOthers() {
        val zone = ZoneId.systemDefault()
        // an explicit offset is kept; local forms are placed in the system zone
        assertEquals(ZoneOffset.ofHoursMinutes(5, 30), convertISOStringToZonedDateTime("2024-03-05T21:05:00+05:30")!!.offset)
        // A form without an offset gets the system zone, and a date alone starts at midnight.
        assertEquals(zone, convertISOStringToZonedDateTime("2024-03-05T21:05")!!.zone)
        assertEquals(0, convertISOStringToZonedDateTime("2024-03-05")!!.hour)
        // Slash dates and blank text are not ISO and give null.
        assertNull(convertISOStringToZonedDateTime("05/03/2024"))
        assertNull(convertISOStringToZonedDateTime(" "))

        val dt = convertISOStringToZonedDateTime("2024-03-05T21:05")!!
        assertEquals("03/05/2024", formatZonedDateTimeToMMDDYYYY(dt))
        // 21:05 in 12 hour form is 09:05 PM.
        assertEquals("03/05/2024 09:05 PM", formatZonedDateTimeToMMDDYYYYhhmmA(dt))

        assertTrue(isValidDateFormat("2024-03-05"))
        // isValidDateFormat accepts only a bare date with a real month; isValidDateTimeFormat
        // needs a time and allows an offset.
        assertFalse(isValidDateFormat("2024-03-05T21:05"))
        assertFalse(isValidDateFormat("2024-13-05"))
        assertTrue(isValidDateTimeFormat("2024-03-05T21:05"))
        assertTrue(isValidDateTimeFormat("2024-03-05T21:05:00Z"))
        assertFalse(isValidDateTimeFormat("2024-03-05"))
    }

    @Test
    fun messageTimeIsShownInTheDeviceZoneAndClockFormat() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "12")
            // 09:05 UTC in Kolkata, five and a half hours ahead, is 14:35, shown as 02:35 PM under
            // the 12 hour setting.
            assertEquals("02:35 PM", getChatMessageTime(context, "2024-03-05T09:05:00Z", "en-US"))
            Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "24")
            // Fractional seconds are accepted; under the 24 hour setting the same instant shows as
            // 14:35.
            assertEquals("14:35", getChatMessageTime(context, "2024-03-05T09:05:00.123Z", "en-US"))
            // Unparseable input yields an empty string, not an error.
            assertEquals("", getChatMessageTime(context, "not a time", "en-US"))
        } finally {
            TimeZone.setDefault(saved)
        }
    }
}
