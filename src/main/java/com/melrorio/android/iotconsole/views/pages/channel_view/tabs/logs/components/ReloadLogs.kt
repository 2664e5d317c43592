/*
 * Suspends until the given view model reloads, using the supplied context.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

import android.content.Context

suspend fun reloadLogs(
    model: UbiChannelTriggerLogsViewModel,
    context: Context,
) {
    model.reload(context = context)
}
