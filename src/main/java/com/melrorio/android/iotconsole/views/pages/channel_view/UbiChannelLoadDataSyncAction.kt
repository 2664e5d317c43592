/*
 * Wraps the view model's loadDataSync as a suspend (Context) -> Unit, so a caller suspends until
 * the whole load finishes.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view

import android.content.Context

class UbiChannelLoadDataSyncAction(private val receiver: UbiChannelPageViewModel) : suspend (Context) -> Unit {
    override suspend fun invoke(context: Context) {
        receiver.loadDataSync(context)
    }
}
