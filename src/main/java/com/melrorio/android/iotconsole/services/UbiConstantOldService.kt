/*
 * Builds date formatters for year-month-day text and for full date-time text to the second. Both
 * use the device's current default time zone.
 */
package com.melrorio.android.iotconsole.services

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object UbiConstantOldService {

    /**
     * Each call builds a new formatter, so no two callers share one SimpleDateFormat instance.
     */
    fun getDateFormatYMD(): DateFormat {
        val enUS = Locale.forLanguageTag("en_US_POSIX")
        val format = SimpleDateFormat("yyyy-MM-dd", enUS)
        val timeZone = TimeZone.getDefault()
        format.timeZone = timeZone
        return format
    }

    fun getDateFormatFull(): DateFormat {
        val enUS = Locale.forLanguageTag("en_US_POSIX")
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", enUS)
        val timeZone = TimeZone.getDefault()
        format.timeZone = timeZone
        return format
    }
}
