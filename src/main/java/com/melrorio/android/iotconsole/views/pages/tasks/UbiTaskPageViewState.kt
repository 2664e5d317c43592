/*
 * Holds immutable page state: expected channel ID, type and scheduler ID, plus a channel and
 * scheduler, all nullable.
 */
package com.melrorio.android.iotconsole.views.pages.tasks

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler

/**
 * As a data class, equals() compares all five fields and copy() builds changed states.
 */
data class UbiTaskPageViewState(
    val expectChannelId: String?,
    val expectType: String?,
    val expectSchedulerId: String?,

    val channel: UbiChannel?,
    val scheduler: UbiScheduler?
)
