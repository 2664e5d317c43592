/*
 * Maps scheduler states to their raw strings and to an on/off flag.
 */
package com.melrorio.android.iotconsole.entities.scheduler

enum class SchedulerStatus(val rawValue: String) {
    Enabled("enabled"),
    Disabled("disabled"),
    Finished("finished");

    val asBool: Boolean
        get() {
            return when (this) {
                Enabled -> true
                Disabled -> false
                Finished -> false
            }
        }

    companion object {
        /**
         * Never returns Finished, so Finished turns into false through asBool and then into
         * Disabled here.
         */
        fun fromBool(x: Boolean): SchedulerStatus {
            return when (x) {
                true -> Enabled
                false -> Disabled
            }
        }
    }
}
