/*
 * Holds the channel page state: an expected channel id and a channel, each nullable.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

data class UbiChannelPageViewState(
    val expectChannelId: String?,
    val channel: UbiChannel?,
)
