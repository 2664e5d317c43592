/*
 * Checks the latest command for one field of a channel by handing the work to
 * checkLatestExecutedCommand.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views.nr

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

internal suspend fun checkLatestCommand(
    context: Context,
    actionCommandSyncState: MutableState<ActionCommandSyncState>,
    channel: UbiChannel,
    fieldKey: String
) {
    // Passes all four arguments unchanged, so any change to actionCommandSyncState is made by the
    // callee, not here.
    checkLatestExecutedCommand(context, actionCommandSyncState, channel, fieldKey)
}
