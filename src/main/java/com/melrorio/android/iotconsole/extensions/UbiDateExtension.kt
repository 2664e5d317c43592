/*
 * Extensions on Date for display strings, server strings, day and month boundaries, and fixed
 * sentinel dates. The display formatters read the signed-in account's datetime format from
 * UbiAuthService, falling back to Style_1 when no preferences are loaded. They all end in
 * ubiFormat(format, timezone), which uses the explicit zone if one is given, otherwise the
 * account's computed zone, otherwise the device default. The boundary helpers clear Calendar
 * fields, either in a given zone or in the device default zone for the property variants. The
 * "Today" and "Yesterday" labels compare those day starts, and day steps use fixed 86,400-second
 * amounts.
 */
package com.melrorio.android.iotconsole.extensions

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.account.UbiAccountPreferences
import com.melrorio.android.iotconsole.entities.account.computedTimezone
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

val Date.formattedYYYYMMDDHHmmss: String
    get() = ubiFormat()

val Date.formattedYYYYMMDD: String
    get() = ubiFormat(withTime = false)

fun Date.isExpired(): Boolean {
    // A date equal to the current instant already counts as expired.
    return this <= Date()
}

fun Date.ubiFormat(withTime: Boolean = true, timezone: TimeZone? = null): String {
    // The full pattern (string) or the date-only pattern (short) comes from the account preference
    // and is then passed to ubiFormat(format, timezone).
    val accountPreferences =
        (UbiAuthService.shared().accountPreferences.value as UbiAccountPreferences?)
    val datetimeFormat =
        accountPreferences?.datetimeFormat ?: UbiAccountPreferences.DatetimeFormat.Style_1

    return if (withTime) {
        this.ubiFormat(datetimeFormat.string, timezone)
    } else {
        this.ubiFormat(datetimeFormat.short, timezone)
    }
}

fun Date.ubiFormat(format: String, timezone: TimeZone? = null): String {
    // The fixed en_US_POSIX locale keeps digits and month names the same whatever the device
    // language is.
    val sdf = SimpleDateFormat(format, Locale("en", "US", "POSIX"))

    if (timezone != null) {
        sdf.timeZone = timezone
    } else {
        // With no explicit zone, the account's computed zone is used; if that is also absent, the
        // formatter keeps the device default zone.
        UbiAuthService.shared().currentAccount.value?.computedTimezone?.let {
            sdf.timeZone = it.toTimeZone()
        }
    }

    return sdf.format(this)
}

fun Date.ubiServerFormat(withTime: Boolean = true, timeZone: TimeZone? = null): String {
    // Server strings use fixed patterns and ignore both the account preferences and the account
    // zone, so a null zone means the device default.
    val sdf =
        SimpleDateFormat(
            if (withTime) "yyyy-MM-dd HH:mm:ss" else "yyyy-MM-dd",
            Locale("en", "US", "POSIX")
        )
    if (timeZone != null) {
        sdf.timeZone = timeZone
    }
    return sdf.format(this)
}

fun Date.daysTo(to: Date, exactTime: Boolean = false): Long {
    val from = if (exactTime) this.time else this.startOfDay.time
    val to = if (exactTime) to.time else to.startOfDay.time

    // The result is the receiver minus `to`, so it is positive when the receiver is later. For 3
    // Mar 15:00 against 1 Mar 09:00, the day starts differ by 172,800,000 ms, which gives 2. In
    // exactTime mode the gap of 2 days 6 h is truncated to 2.
    return TimeUnit.DAYS.convert(from - to, TimeUnit.MILLISECONDS)
}

fun Date.startOfDay(timezone: TimeZone): Date {
    val cal = Calendar.getInstance()
    cal.timeZone = timezone
    cal.time = this
    // Clearing every field below the day in the given zone gives that zone's local midnight as an
    // instant.
    cal[Calendar.HOUR_OF_DAY] = 0
    cal[Calendar.MINUTE] = 0
    cal[Calendar.SECOND] = 0
    cal[Calendar.MILLISECOND] = 0
    return cal.time
}

/**
 * Midnight after this instant's day as seen in the given zone.
 */
fun Date.endOfDay(timezone: TimeZone): Date {
    return this.startOfDay(timezone).addingTimeInterval(86400)
}

fun Date.ubiFormatYYYYMMSlang(timezone: TimeZone? = null): String {
    val sdf = SimpleDateFormat("yyyy-MM")
    if (timezone != null) {
        sdf.timeZone = timezone
    }
    return sdf.format(this)
}

fun Date.startDayOfMonth(timezone: TimeZone): Date {
    val cal = Calendar.getInstance(timezone)
    cal.time = this
    // Setting the day to 1 and clearing the time gives local midnight on the first of the month in
    // the given zone.
    cal[Calendar.DATE] = 1
    cal[Calendar.HOUR_OF_DAY] = 0
    cal[Calendar.MINUTE] = 0
    cal[Calendar.SECOND] = 0
    cal[Calendar.MILLISECOND] = 0
    return cal.time
}

val Date.startDayOfMonth: Date
    get() {
        val timezone = TimeZone.getDefault()
        return this.startDayOfMonth(timezone)
    }

fun Date.endDayOfMonth(timezone: TimeZone): Date {
    val cal = Calendar.getInstance(timezone)
    cal.time = this.startDayOfMonth(timezone)
    // The month start plus one month minus one day is the midnight that begins the last day. For
    // 15 Feb 2024 this goes 1 Feb, then 1 Mar, then 29 Feb 00:00.
    cal.add(Calendar.MONTH, 1)
    cal.add(Calendar.DATE, -1)
    cal[Calendar.HOUR_OF_DAY] = 0
    cal[Calendar.MINUTE] = 0
    cal[Calendar.SECOND] = 0
    cal[Calendar.MILLISECOND] = 0
    return cal.time
}

fun Date.ubiFormatHHmm(timezone: TimeZone? = null): String {
    val accountPreferences =
        (UbiAuthService.shared().accountPreferences.value as UbiAccountPreferences?)
    val datetimeFormat =
        accountPreferences?.datetimeFormat ?: UbiAccountPreferences.DatetimeFormat.Style_1
    return this.ubiFormat(datetimeFormat.hhmm, timezone)
}

fun Date.ubiFormatMMDD(context: Context, timezone: TimeZone? = null, useSlang: Boolean = false): String {
    val accountPreferences =
        (UbiAuthService.shared().accountPreferences.value as UbiAccountPreferences?)
    val datetimeFormat =
        accountPreferences?.datetimeFormat ?: UbiAccountPreferences.DatetimeFormat.Style_1
    // Today, yesterday and this date are all reduced to day starts in the same zone. Yesterday is
    // now minus 86,400 seconds.
    val today = Date().startOfDay(timezone ?: TimeZone.getDefault())
    val yesterday = Date().addingTimeInterval(-86400).startOfDay(timezone ?: TimeZone.getDefault())
    val date = this.startOfDay(timezone ?: TimeZone.getDefault())
    return if (useSlang) {
        // The branches match by Date equality, meaning the same millisecond instant, which is why
        // all three values were reduced to day starts first.
        when (date) {
            today -> context.getString(R.string.Date_Today)
            yesterday -> context.getString(R.string.Date_Yesterday)
            else -> this.ubiFormat(datetimeFormat.mmdd, timezone)
        }
    } else {
        this.ubiFormat(datetimeFormat.mmdd, timezone)
    }
}

val Date.startOfDay: Date
    get() {
        // Uses the device default zone, unlike startOfDay(timezone).
        val cal: Calendar = Calendar.getInstance()
        cal.time = this
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal.time
    }

val Date.endOfDay: Date
    get() = Date(this.startOfDay.time + (24 * 60 * 60 * 1000))

// interval is given in seconds
fun Date.addingTimeInterval(interval: Long): Date {
    // Converts seconds to milliseconds, so 86400 moves the date by 86,400,000 ms.
    return Date(this.time + (interval * 1000))
}

fun Date.formattedYYYYMMDDAndSlang(context: Context): String {
    val today = Date()
    return if (startOfDay == today.startOfDay) {
        context.getString(R.string.Date_Today)
    } else {
        val cal: Calendar = Calendar.getInstance()
        cal.time = today
        // Yesterday here comes from a calendar-day subtraction, and both sides are then reduced to
        // default-zone day starts before comparing.
        cal.add(Calendar.DAY_OF_YEAR, -1)
        if (startOfDay == cal.time.startOfDay) {
            context.getString(R.string.Date_Yesterday)
        } else {
            this.ubiFormat(withTime = false)
        }
    }
}

val Date.hour: Int
    get() {
        val cal: Calendar = Calendar.getInstance()
        cal.time = this
        return cal[Calendar.HOUR_OF_DAY]
    }

fun Date.hour(timezone: TimeZone): Int {
    val cal: Calendar = Calendar.getInstance()
    cal.time = this
    // The hour field is computed in the zone set here when it is read, not in the zone getInstance
    // started with.
    cal.timeZone = timezone
    return cal[Calendar.HOUR_OF_DAY]
}

val Date.minute: Int
    get() {
        val cal: Calendar = Calendar.getInstance()
        cal.time = this
        return cal[Calendar.MINUTE]
    }

val Date.distantPast: Date
    get() {
        // Fixed sentinel of 1 January, year 1, at midnight in the device zone; the receiver's
        // value plays no part.
        val cal: Calendar = Calendar.getInstance()
        cal[Calendar.YEAR] = 1
        cal[Calendar.MONTH] = Calendar.JANUARY
        cal[Calendar.DAY_OF_MONTH] = 1
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal.time
    }

val Date.distantFuture: Date
    get() {
        val cal: Calendar = Calendar.getInstance()
        cal[Calendar.YEAR] = 9999
        cal[Calendar.MONTH] = Calendar.DECEMBER
        cal[Calendar.DAY_OF_MONTH] = 31
        cal[Calendar.HOUR_OF_DAY] = 23
        cal[Calendar.MINUTE] = 59
        cal[Calendar.SECOND] = 59
        cal[Calendar.MILLISECOND] = 999
        return cal.time
    }

fun Date.datesBetween(begin: Date, end: Date): List<Date> {
    val dates = mutableListOf<Date>()
    var datePtr: Date = begin
    // Both ends are inclusive, stepping by 86,400,000 ms from begin. Begin 1 Mar 00:00 with end 3
    // Mar 00:00 gives three dates, and begin after end gives an empty list.
    while (datePtr <= end) {
        dates.add(datePtr)
        datePtr = Date(datePtr.time + 86400000)
    }
    return dates.toList()
}
