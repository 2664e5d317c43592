/*
 * Renders a channel's trigger logs as a scrolling list. It shows a loading placeholder until both
 * the channel and the logs are present, and an empty-data view when the log list is empty.
 * Otherwise it shows one pinned time header and one row for each log. The channel goes with each
 * log to convert the header time into the channel's computed timezone and to pass into the row.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedTimezone
import com.melrorio.android.iotconsole.entities.log.UbiChannelTriggerLog
import com.melrorio.android.iotconsole.extensions.ubiFormat

/**
 * The opt-in is what permits the stickyHeader calls inside Content.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class UbiChannelTriggerLogsListContent(
    private val channel: UbiChannel?,
    private val logs: List<UbiChannelTriggerLog>?
) {

    // Placeholder while loading, then either the log list or the empty view
    @Composable
    fun Content() {
        // Either value being null counts as still loading, while an empty but non-null list goes
        // to the empty view instead.
        if (channel == null || logs == null) {
            UbiLoadingPlaceHolderView()
        } else if (logs.isNotEmpty()) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each log adds two lazy entries, a header and then its row, so three logs give
                // six entries; each header stays pinned at the top while its row scrolls under it.
                for (log in logs) {
                    stickyHeader {
                        Surface(shape = MaterialTheme.shapes.small, tonalElevation = 5.dp) {
                            Text(
                                text = "Log Time: ${log.createdAt?.ubiFormat(true, channel.computedTimezone.toTimeZone()) ?: ""}",
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }

                    item {
                        BuildRowTrigger(channel = channel, log = log)
                    }
                }
            }
        } else {
            UbiEmptyDataView()
        }
    }
}
