/*
 * Formats weekday lists for schedulers and supplies the fixed week and Once lists.
 */
package com.melrorio.android.iotconsole.entities.scheduler

import android.content.Context

val List<SchedulerWeekday>.string: String
    get() {
        // Sorts by declaration order before joining, so [Sunday, Monday] gives "1,7"; duplicates
        // are kept.
        return this.sorted().joinToString(",") { weekDay -> weekDay.key }
    }

fun List<SchedulerWeekday>.label(context: Context): String {
    return this.sorted().joinToString(",") { weekDay -> weekDay.label(context) }
}

/**
 * Ignores the receiver and always returns the full Monday to Sunday list.
 */
val List<SchedulerWeekday>.weekdays: List<SchedulerWeekday>
    get() {
        return listOf(
            SchedulerWeekday.Monday, SchedulerWeekday.Tuesday, SchedulerWeekday.Wednesday,
            SchedulerWeekday.Thursday, SchedulerWeekday.Friday, SchedulerWeekday.Saturday,
            SchedulerWeekday.Sunday
        )
    }

/**
 * Also ignores the receiver.
 */
val List<SchedulerWeekday>.once: List<SchedulerWeekday>
    get() {
        return listOf(SchedulerWeekday.Once)
    }
