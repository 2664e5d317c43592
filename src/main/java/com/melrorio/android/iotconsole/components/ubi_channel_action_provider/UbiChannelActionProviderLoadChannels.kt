/*
 * Reads the channels from UbiChannel.allChannels on the IO dispatcher and returns the result to
 * the suspended caller without blocking its thread.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.allChannels
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAllChannels(context: Context) = withContext(Dispatchers.IO) {
    UbiChannel.allChannels(context)
}
