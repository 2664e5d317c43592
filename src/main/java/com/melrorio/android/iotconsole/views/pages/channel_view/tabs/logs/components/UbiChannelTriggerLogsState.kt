/*
 * Immutable value that groups an expected channel id, a channel and a list of trigger logs.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.log.UbiChannelTriggerLog

/**
 * As a data class, two states are equal only when all three fields match, nulls included.
 */
data class UbiChannelTriggerLogsState(
    val expectChannelId: String?,
    val channel: UbiChannel?,
    val logs: List<UbiChannelTriggerLog>?
)
