/*
 * Pairs a timezone key with a value and resolves the key to a java.util.TimeZone; all() fetches
 * the remote key-value map, keeps non-null entries and returns them sorted by key.
 */
package com.melrorio.android.iotconsole.entities

import android.content.Context

import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.utils.getTimezones

import java.util.TimeZone

data class UbiTimezone(val key: String, val value: String) {
    val label: String
        get() {
            return this.key
        }

    val description: String
        get() {
           // Key "Asia/Tokyo" with value "+09:00" gives "Asia/Tokyo(+09:00)", with no space.
           return listOf(this.label, "(${this.value})").joinToString("")
        }

    fun toTimeZone(): TimeZone {
        return TimeZone.getTimeZone(key) ?: TimeZone.getDefault()
    }

    fun toTimeZoneString(): String {
        return this.toTimeZone().id
    }

    companion object {
        /**
         * Placeholder whose key is the text "null", not a null reference.
         */
        val empty: UbiTimezone = UbiTimezone("null", "")

        fun all(context: Context): List<UbiTimezone> {
            val timezonesResponse = UbiRemoteService.singleton.getTimezones(context)
            val keys = timezonesResponse.timezones.keys()
            val list = mutableListOf<UbiTimezone>()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = timezonesResponse.timezones.getString(key)
                // A key whose value is JSON null is skipped, and the string read for it is
                // discarded.
                if (!timezonesResponse.timezones.isNull(key)) list.add(UbiTimezone(key, value))
            }
            // Sorting gives ascending key order regardless of the order the keys were read in.
            if (list.size > 1) { list.sortBy { it.key } }
            return list.toList()
        }
    }


}
