/*
 * Wraps an optional integer timestamp and renders it as labels, dates and a countdown. Some
 * members read the value as minutes of the day (labelInHHMM, asHHMMDate), others as Unix epoch
 * seconds (isExpired, distanceToNowInHHMMSS, asFullDate). A null value gives "N/A", a null date,
 * Invalid or expired.
 */
package com.melrorio.android.iotconsole.entities.scheduler

import android.content.Context
import com.melrorio.android.iotconsole.extensions.computedTimeLabelByMinutes
import com.melrorio.android.iotconsole.extensions.computedHHMMLabelByMinutes
import java.time.Instant
import java.util.Calendar
import java.util.Date

data class ActionTimestamp(val value: Int?) {
    val labelInHHMM: String
        get() = value?.computedHHMMLabelByMinutes ?: "N/A"

    fun labelInTime(context: Context): String {
        return value?.computedTimeLabelByMinutes(context) ?: "N/A"
    }

    /**
     * Compares against the current epoch second, so the parts are positive while this timestamp is
     * still ahead of now.
     */
    fun distanceToNowInHHMMSS(): Distance {
        return this.distanceToInHHMMSS(ActionTimestamp(Instant.now().epochSecond.toInt()))
    }

    private fun distanceToInHHMMSS(target: ActionTimestamp): Distance {
        this.value?.let { sTime ->
            val eTime = target.value ?: return Distance.Invalid
            // Positive when this is later than the target, e.g. a difference of 3725 gives 1 h 2
            // min 5 s; integer division and remainder truncate toward zero, so a past time gives
            // all-negative parts.
            val tTime = sTime - eTime
            val seconds = tTime % 60
            val minutes = (tTime / 60) % 60
            val hours = (tTime / 3600)
            return Distance.Valid(
                hours = hours,
                minutes = minutes,
                seconds = seconds,
            )
        }

        return Distance.Invalid
    }

    val isExpired: Boolean
        get() {
            // A null value counts as expired, and so does a time exactly equal to now.
            return value == null || value <= Instant.now().epochSecond
        }

    val asHHMMDate: Date?
        get() {
            val x = this.value ?: return null
            val h = x / 60
            // 1440 minutes (24 h) gives null; e.g. 615 becomes today at 10:15:00.000.
            if (h == 24) {
                return null
            }

            val m = x % 60

            with(Calendar.getInstance()) {
                time = Date()

                set(Calendar.HOUR_OF_DAY, h)
                set(Calendar.MINUTE, m)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)

                return time
            }
        }

    val asFullDate: Date?
        get() {
            return this.value?.let { x -> Date(x.toLong() * 1000) }
        }

    sealed class Distance {
        data class Valid(val hours: Int, val minutes: Int, val seconds: Int) : Distance()
        data object Invalid : Distance()
    }

    companion object {
        val empty: ActionTimestamp
            get() {
                return ActionTimestamp(null)
            }
    }
}
