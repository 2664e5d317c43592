/*
 * Reloads the current channel's rules, then increments the shared reloadCounter so observers see
 * the change only after loading completes.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

internal class ReloadRulesAction(private val context: Context, private val channel: UbiChannel) {
    suspend fun run() {
        loadChannelRules(context, channel.channelId)
        reloadCounter.value = reloadCounter.value + 1
    }
}
