/*
 * Represents a command port as a string key of the form "port" plus a number. Ports can be listed
 * per product or derived from a channel field, and the key is parsed back into a numeric index to
 * build a localized label.
 */
package com.melrorio.android.iotconsole.entities.local

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.computedIndex
import com.melrorio.android.iotconsole.entities.product.UbiProductId

data class UbiActionCommandPort(val key: String) {

    companion object {

        val empty: UbiActionCommandPort
            get() = UbiActionCommandPort("")

        /**
         * Ports are sorted by their string key, not by number, so "port10" sorts before "port2".
         */
        fun AllOf(productId: UbiProductId): List<UbiActionCommandPort> {
            return UbiActionCommand.allOf(productId)
                .mapNotNull { it.commandObject.s_port }
                .distinct()
                .map { UbiActionCommandPort(it) }
                .sortedBy { it.key }
        }

        /**
         * Returns null when the field has no computedIndex.
         */
        fun From(field: UbiChannelField): UbiActionCommandPort? =
            field.computedIndex?.let { UbiActionCommandPort("port$it") }
    }

    /**
     * The index is null when the rest of the key, after any "port" prefix, is not an integer. This
     * includes an empty key.
     */
    val index: Int?
        get() = key.removePrefix("port").toIntOrNull()

    /**
     * Falls back to an empty string when index is null.
     */
    fun label(context: Context): String {
        return index?.let {
            context.getString(
                R.string.UbiActionCommand_Port,
                it.toString()
            )
        } ?: ""
    }

}
