/*
 * Suspends while the group's updateChannels call handles the given channel list, passing the
 * Android context straight through.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.group.UbiGroup

suspend fun addChannelUpdate(group: UbiGroup, context: Context, cs: List<UbiChannel>) {
    group.updateChannels(context, cs)
}
