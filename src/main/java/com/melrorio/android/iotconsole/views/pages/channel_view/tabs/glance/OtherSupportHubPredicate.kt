/*
 * Accepts a channel only when it supports hub channels and is not the channel this predicate was
 * built for, compared by channelId.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.isSupportHubChannels

/**
 * 是否为支持板卡的其他设备
 */
class OtherSupportHubPredicate(
    private val context: Context,
    private val channel: UbiChannel,
) : (UbiChannel) -> Boolean {

    override fun invoke(c: UbiChannel): Boolean {
        return c.isSupportHubChannels(context) && c.channelId != channel.channelId
    }
}
