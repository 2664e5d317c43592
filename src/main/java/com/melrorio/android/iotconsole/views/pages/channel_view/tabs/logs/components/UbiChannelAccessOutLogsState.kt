/*
 * Snapshot of the Out access-log screen: the requested channel id, plus channel and logs, both
 * null until loaded.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.log.UbiChannelAccessLog

data class UbiChannelAccessOutLogsState(
    val expectChannelId: String?,
    val channel: UbiChannel?,
    val logs: List<UbiChannelAccessLog>?,
)
