/*
 * Formats LocalDateTime values with the account's datetime pattern, falling back to Style_1,
 * through the same fixed POSIX locale as the Date helpers.
 */
package com.melrorio.android.iotconsole.extensions

import com.melrorio.android.iotconsole.entities.account.UbiAccountPreferences
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

val LocalDateTime.formattedYYYYMMDDHHmmss: String
    get() = ubiFormat(this)

fun ubiFormat(localDateTime: LocalDateTime, withTime: Boolean = true, timezone: ZoneId? = null): String {
    val accountPreferences =
        (UbiAuthService.shared().accountPreferences.value as UbiAccountPreferences?)
    val datetimeFormat =
        accountPreferences?.datetimeFormat ?: UbiAccountPreferences.DatetimeFormat.Style_1

    return if (withTime) {
        ubiFormat(localDateTime, datetimeFormat.string, timezone)
    } else {
        ubiFormat(localDateTime, datetimeFormat.short, timezone)
    }
}

fun ubiFormat(localDateTime: LocalDateTime, format: String, timezone: ZoneId? = null): String {
    val formatter = DateTimeFormatter.ofPattern(format, Locale("en", "US", "POSIX"))

    if (timezone != null) {
        // atZone keeps the wall-clock time unchanged, so the zone only supplies zone-related
        // pattern letters. Without a zone, such letters make the format call throw, because a
        // LocalDateTime carries no zone.
        return formatter.withZone(timezone).format(localDateTime.atZone(timezone))
    }

    return formatter.format(localDateTime)
}
