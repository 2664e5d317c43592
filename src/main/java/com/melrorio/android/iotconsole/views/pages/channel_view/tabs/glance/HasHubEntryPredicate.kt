/*
 * Tests whether a candidate channel is already among this channel's hub entries, matching by
 * channelId only.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

/**
 * 是否已在列表中
 */
class HasHubEntryPredicate(private val channel: UbiChannel) : (UbiChannel) -> Boolean {

    override fun invoke(c: UbiChannel): Boolean {
        return channel.hubEntries.any { it.channelId == c.channelId }
    }
}
