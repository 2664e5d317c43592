/*
 * Models the repeat days of a scheduler: a one-off Once entry plus Monday to Sunday. Each day has
 * a raw key for parsing and a label from string resources. The companion groups them into the full
 * week or the single Once list.
 */
package com.melrorio.android.iotconsole.entities.scheduler

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.services.error.UbiError

/**
 * Declaration order sets the order used when lists are sorted: Once first, then Monday through
 * Sunday.
 */
enum class SchedulerWeekday {
    Once,
    Monday,
    Tuesday,
    Wednesday,
    Thursday,
    Friday,
    Saturday,
    Sunday;

    /**
     * Days are numbered 1 to 7, starting at Monday.
     */
    val key: String
        get() {
            return when (this) {
                Once -> "once"
                Monday -> "1"
                Tuesday -> "2"
                Wednesday -> "3"
                Thursday -> "4"
                Friday -> "5"
                Saturday -> "6"
                Sunday -> "7"
            }
        }

    fun label(context: Context): String {
        return when (this) {
            Once -> context.getString(R.string.SchedulerWeekday_Once)
            Monday -> context.getString(R.string.SchedulerWeekday_Monday)
            Tuesday -> context.getString(R.string.SchedulerWeekday_Tuesday)
            Wednesday -> context.getString(R.string.SchedulerWeekday_Wednesday)
            Thursday -> context.getString(R.string.SchedulerWeekday_Thursday)
            Friday -> context.getString(R.string.SchedulerWeekday_Friday)
            Saturday -> context.getString(R.string.SchedulerWeekday_Saturday)
            Sunday -> context.getString(R.string.SchedulerWeekday_Sunday)
        }
    }

    companion object {
        /**
         * Throws UbiError.NotFound for any string other than "once" or "1" to "7".
         */
        fun FromRaw(raw: String): SchedulerWeekday {
            return SchedulerWeekday.entries.firstOrNull {
                it.key == raw
            } ?: throw UbiError.NotFound
        }

        /**
         * Builds a new list on each access.
         */
        val weekdays: List<SchedulerWeekday>
            get() {
                return listOf(
                    Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday
                )
            }

        val onces: List<SchedulerWeekday>
            get() {
                return listOf(Once)
            }
    }
}
