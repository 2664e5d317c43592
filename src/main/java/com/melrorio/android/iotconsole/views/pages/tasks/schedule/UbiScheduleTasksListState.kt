/*
 * State of the schedule task list: the expected channel id, that channel, its schedulers, and a
 * loading flag defaulting to false.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.schedule

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler

data class UbiScheduleTasksListState(
    val expectChannelId: String?,
    val channel: UbiChannel?,
    val schedulers: List<UbiScheduler>?,
    val isLoading: Boolean = false,
)
