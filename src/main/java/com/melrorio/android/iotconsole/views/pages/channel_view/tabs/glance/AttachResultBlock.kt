/*
 * Wraps a hub migration as a suspending function object. When invoked, it converts each channel to
 * migrate into a UbiHubEntry and asks the owning channel to migrate those entries onto the target
 * hub. It returns the AttachHubChannelResult that the migration produces.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.v2.AttachHubChannelResult
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.migrateChannels
import com.melrorio.android.iotconsole.entities.hub.UbiHubEntry
import kotlinx.coroutines.CoroutineScope

/**
 * 获取添加结果
 */
class AttachResultBlock(
    private val channel: UbiChannel,
    private val context: Context,
    private val targetHub: UbiChannel,
    private val channelsToMigrate: List<UbiChannel>,
) : suspend (CoroutineScope) -> AttachHubChannelResult {

    override suspend fun invoke(scope: CoroutineScope): AttachHubChannelResult {
        // Only the target hub's channelId is passed on. An empty channelsToMigrate list still
        // reaches migrateChannels, as an empty entry list.
        return channel.migrateChannels(
            context,
            targetHub.channelId,
            channelsToMigrate.map { UbiHubEntry.fromChannel(it) },
        )
    }
}
