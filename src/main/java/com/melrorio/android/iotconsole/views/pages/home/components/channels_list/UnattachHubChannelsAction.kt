/*
 * Callable object that runs unAttachHubChannels on the parent channel for exactly one hub entry,
 * using the Android context it was built with.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.unAttachHubChannels
import com.melrorio.android.iotconsole.entities.hub.UbiHubEntry

class UnattachHubChannelsAction(
    private val ubiParentChannel: UbiChannel,
    private val context: Context,
    private val hubEntry: UbiHubEntry
) {
    operator fun invoke() {
        // The extension takes a list of entries, so the single entry is wrapped in a one-element
        // list.
        ubiParentChannel.unAttachHubChannels(context, listOf(hubEntry))
    }
}
