/*
 * Composable entry for the loop task page that passes the channel, scheduler and back-navigation
 * callback unchanged to Loop.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import androidx.compose.runtime.Composable
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler

@Composable
fun LoopX(channel: UbiChannel, scheduler: UbiScheduler, onNavigateBack: () -> Unit) {
    Loop(channel, scheduler, onNavigateBack)
}
