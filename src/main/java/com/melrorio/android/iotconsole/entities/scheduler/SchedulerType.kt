/*
 * Lists scheduler kinds with the raw keys used to parse them.
 */
package com.melrorio.android.iotconsole.entities.scheduler

import com.melrorio.android.iotconsole.services.error.UbiError

enum class SchedulerType {
    Schedule,
    Countdown,
    Loop,
    LoopX;

    val key: String
        get() {
            return when (this) {
                Schedule -> "schedule"
                Countdown -> "count_down"
                Loop -> "loop"
                LoopX -> "loop_x"
            }
        }

    companion object {
        /**
         * Matches on key, not on the enum name: "count_down" gives Countdown, but "Countdown" or
         * any unknown string throws UbiError.NotFound.
         */
        fun FromRaw(raw: String): SchedulerType {
            return entries.firstOrNull { e -> e.key == raw }
                ?: throw UbiError.NotFound
        }
    }
}
