/*
 * Models how often a channel rule runs. The value is a fixed number of seconds, the "device_dp"
 * marker, or nothing. fromString turns the raw string into one of these cases, and value turns it
 * back.
 */
package com.melrorio.android.iotconsole.entities.rule.enum_

sealed class UbiChannelRuleFrequncy {
    companion object {
        fun minutes(minutes: Int): UbiChannelRuleFrequncy {
            return Seconds(minutes * 60)
        }

        fun hours(hours: Int): UbiChannelRuleFrequncy {
            return minutes(hours * 60)
        }

        fun fromString(raw: String?): UbiChannelRuleFrequncy {
            if (raw == "device_dp") {
                return DeviceDP
            }

            // Null or non-numeric input makes the parse throw, so it falls back to Empty, while
            // "300" gives Seconds(300).
            return runCatching {
                Seconds(raw!!.toInt())
            }.getOrElse {
                Empty
            }
        }
    }

    data class Seconds(val seconds: Int) : UbiChannelRuleFrequncy()
    data object DeviceDP : UbiChannelRuleFrequncy()
    data object Empty : UbiChannelRuleFrequncy()

    val value: String? get() {
        return when (this) {
            is Empty -> null
            is DeviceDP -> "device_dp"
            is Seconds -> this.seconds.toString()
        }
    }
}
