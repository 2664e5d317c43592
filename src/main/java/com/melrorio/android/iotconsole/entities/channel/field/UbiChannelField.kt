/*
 * Describes one channel field: its key, optional name and last value, and optional config,
 * preference and metadata records. A virtual field also carries an id, a source function, a unit
 * and a status. The companion builds placeholder fields with no value or config. emptyWidget
 * differs from empty only in its name, which comes from a string resource, so it needs a Context.
 */
package com.melrorio.android.iotconsole.entities.channel.field

import android.content.Context

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.UbiChannelLastValue
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadata
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVConfigItem
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVPref

data class UbiChannelField(
    var key: String,
    var name: String?,
    var lastValue: UbiChannelLastValue?,
    val vconfig: UbiChannelVConfigItem?,
    val vpref: UbiChannelVPref.Companion.FieldProperties?,
    val metadata: UbiChannelMetadata?,
    val virtual: Boolean = false,
    val virtualId: String? = null,
    val virtualSourceFunction: UbiChannelFieldSourceFunction,
    val virtualUnit: UbiChannelFieldUnit = UbiChannelFieldUnit.empty,
    val virtualStatus: String? = null,
) {
    companion object {
        fun empty(): UbiChannelField = UbiChannelField(
            key = "",
            name = null,
            lastValue = null,
            vconfig = null,
            vpref = null,
            metadata = null,
            virtualSourceFunction = UbiChannelFieldSourceFunction.fromString("")
        )
        fun emptyWidget(context: Context): UbiChannelField =
            UbiChannelField(
                key = "",
                name = context.getString(R.string.Channel_NoFields),
                lastValue = null,
                vconfig = null,
                vpref = null,
                metadata = null,
                virtualSourceFunction = UbiChannelFieldSourceFunction.fromString("")
            )
    }
}
