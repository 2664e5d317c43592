/*
 * Standalone helpers for install-source lookup, date parsing and formatting, intent-target
 * parsing, random numbers and timestamps. Each formatter is built fresh per call, a null date
 * yields "--", and a null timezone ID falls back to the device default.
 */
package com.melrorio.android.iotconsole.services.utils

import android.content.Context
import android.content.pm.PackageManager
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random

/**
 * Read again on each access; it is true only when that environment variable is exactly "1".
 */
val UBI_IS_PREVIEW_MODE: Boolean
    get() = System.getenv("XCODE_RUNNING_FOR_PREVIEWS") == "1"

/**
 * The getter builds a new formatter on every access, so callers never share one SimpleDateFormat
 * instance.
 */
val dateFormatFull: DateFormat
    get() {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.forLanguageTag("en_US_POSIX"))
        formatter.timeZone = TimeZone.getDefault()
        return formatter
    }

/**
 * getInstallSourceInfo throws when the package is not found; a null installer name becomes
 * "unknown".
 */
@Throws(PackageManager.NameNotFoundException::class)
fun installingPackageName(context: Context): String {
    val packageManager = context.packageManager
    val packageInfo = packageManager.getInstallSourceInfo(context.packageName)
    return packageInfo.installingPackageName ?: "unknown"
}
/**
 * The when has only an else branch, so every installer, including null, yields Production; the
 * lookup can still throw NameNotFoundException.
 */
fun env(context: Context): AppEnvironment {
    val packageManager = context.packageManager
    val packageInfo = packageManager.getInstallSourceInfo(context.packageName)
    val installSourceInfo = packageInfo.installingPackageName
    return when (installSourceInfo) {
        else -> AppEnvironment.Production
    }
}
/**
 * Tries three readings in order: a plain number as epoch milliseconds ("1500" gives 1.5 s after
 * the epoch), then ISO-8601 with an offset, then "yyyy-MM-dd HH:mm:ss" in the default zone. If the
 * last one fails, its exception reaches the caller.
 */
fun UbiParseDate(dateStr: String): Date {
    return try {
        val t: Long = dateStr.toLong()
        Date(t)
    } catch (e: Exception) {
        try {
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX",  Locale.US)

            df.parse(dateStr)!!
        } catch (e: Exception) {

            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

            df.parse(dateStr)!!
        }
    }
}

/**
 * Gives only the hour and minute in the given zone; an unrecognised ID makes getTimeZone fall back
 * to GMT.
 */
fun ubiFormatTime(
    date: Date?,
    timezone: String?,
): String {
    val date = date

    val tz: TimeZone = if (timezone != null) {
        TimeZone.getTimeZone(timezone)
    } else {
        TimeZone.getDefault()
    }

    return date?.let {
        val formatter = SimpleDateFormat("HH:mm", Locale.US)
        formatter.timeZone = tz
        return formatter.format(date)
    } ?: "--"
}

fun ubiFormatDate(date: Date?, showHMS: Boolean = true): String {
    return date?.let {
        val pattern = if (showHMS) "yyyy-MM-dd HH:mm:ss" else "yyyy-MM-dd"
        val formatter = SimpleDateFormat(pattern, Locale.US)

        return formatter.format(date)
    } ?: "--"
}

fun ubiFormatDateHM(
    date: Date?,
    timezone: String?,
): String {
    val tz: TimeZone = if (timezone != null) {
        TimeZone.getTimeZone(timezone)
    } else {
        TimeZone.getDefault()
    }

    return date?.let {
        val formatter = SimpleDateFormat("HH:mm", Locale.US)
        formatter.timeZone = tz
        return formatter.format(date)
    } ?: "--"
}

fun ubiFormatDateWithTimezone(
    date: Date?,
    timezone: String?,
): String {
    val tz: TimeZone = if (timezone != null) {
        TimeZone.getTimeZone(timezone)
    } else {
        TimeZone.getDefault()
    }

    return date?.let {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        formatter.timeZone = tz
        return formatter.format(date)
    } ?: "--"
}


/**
 * Returns the trimmed text after the prefix, so "channel: 42 " gives "42"; null or any other
 * prefix gives null.
 */
fun ubiExtractChannelIdFromIntentTarget(target: String?): String? {
    return target?.takeIf { it.startsWith("channel:") }?.let { s ->
        s.substringAfter("channel:").trim()
    }
}
fun ubiExtractTypeFromIntentTarget(target: String?): UbiIntentTargetType {
    return if (target?.startsWith("channel:") == true) {
        UbiIntentTargetType.CHANNEL
    } else {
        UbiIntentTargetType.UNKNOWN
    }
}

/**
 * max is exclusive and must exceed min, or Random.nextInt throws IllegalArgumentException.
 */
fun UbiRandomInt(min: Int = 0, max: Int = Int.MAX_VALUE): Int {
    return Random.nextInt(min, max)
}

/**
 * Whole seconds since the epoch, truncated, so 1999 ms gives 1.
 */
fun ubiTimestamp(): Long {
    return System.currentTimeMillis() / 1000
}
