/*
 * Holds the ids the edit page was opened with and the channel and virtual field loaded for them,
 * which stay null until loading succeeds.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

data class UbiChannelVirtualFieldPageViewState(
    val expectChannelId: String?,
    val expectVirtualFieldId: String?,

    val channel: UbiChannel?,
    val virtualField: UbiChannelField?,
)
