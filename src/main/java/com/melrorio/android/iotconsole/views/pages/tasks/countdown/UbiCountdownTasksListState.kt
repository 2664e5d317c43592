/*
 * Immutable screen snapshot: requested channel id, loaded channel with its countdown schedulers
 * (null until loaded), and a loading flag.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler

data class UbiCountdownTasksListState(
    val expectChannelId: String?,
    val channel: UbiChannel?,
    val schedulers: List<UbiScheduler>?,
    val isLoading: Boolean = false,
)
