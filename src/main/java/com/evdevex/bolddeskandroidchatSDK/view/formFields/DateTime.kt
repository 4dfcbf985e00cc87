/*
 * Pairs a date and a time, each set to the current moment when omitted.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import java.time.LocalDate
import java.time.LocalTime

data class DateTime(val date: LocalDate = LocalDate.now(), val time: LocalTime = LocalTime.now())
