/*
 * Wraps loadData for one channel as a suspend callable, keeping the context and channel fixed at
 * construction.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

class LoadDataAction(private val context: Context, private val channel: UbiChannel) {

    suspend operator fun invoke() {
        loadData(context, channel)
    }

}
