/*
 * Detaches one hub entry from a parent channel by wrapping it in a one-item list for
 * unAttachHubChannels. A null parent does nothing.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.unAttachHubChannels
import com.melrorio.android.iotconsole.entities.hub.UbiHubEntry

suspend fun unAttachHubChannelsAction(ubiParentChannel: UbiChannel?, context: Context, hubEntry: UbiHubEntry) {
    ubiParentChannel?.unAttachHubChannels(context, listOf(hubEntry))
}
