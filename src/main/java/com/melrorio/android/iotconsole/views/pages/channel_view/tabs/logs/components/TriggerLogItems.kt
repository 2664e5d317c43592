/*
 * Adds one lazy-list row per trigger log, and each row is drawn by BuildRowTrigger with the same
 * channel.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

import androidx.compose.foundation.lazy.LazyListScope
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.log.UbiChannelTriggerLog

fun LazyListScope.triggerLogItems(
    logs: List<UbiChannelTriggerLog>,
    channel: UbiChannel
) {
    // Rows are fetched by index from the list, so an empty list adds no rows.
    items(
        count = logs.size,
    ) { index ->
        BuildRowTrigger(
            channel = channel,
            log = logs[index]
        )
    }
}
