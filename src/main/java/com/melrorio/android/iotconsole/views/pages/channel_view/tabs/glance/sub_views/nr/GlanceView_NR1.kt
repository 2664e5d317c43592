/*
 * Renders a channel's glance page from a merged copy of the channel and its latest MQTT message.
 * The copy is rebuilt off the main thread whenever the channel or the message changes. Three
 * effects share the merged copy, a change counter and the handle of the running merge job. Each
 * new trigger cancels the previous job before launching its own. The page shows a loading
 * placeholder until the copy is filled, then shows the panels and a field grid.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views.nr

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.empty
import com.melrorio.android.iotconsole.entities.channel.v2.isDRCEnabled
import com.melrorio.android.iotconsole.entities.channel.v2.isSupportBatchControl
import com.melrorio.android.iotconsole.entities.channel.v2.isSupportSchedulers
import com.melrorio.android.iotconsole.entities.channel.v2.combineMQTTMessage
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTMessage
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components.GlanceView_BatchControl
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components.GlanceView_MQTTView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components.GlanceView_Tasks
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components.GlanceView_TopPanel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("kotlin:S3776")
@Composable
fun GlanceView_NR1(channel: UbiChannel, onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Null until GlanceView_MQTTView reports a message; changing it restarts the message merge
    // effect.
    val latestMQTTMessage = remember { mutableStateOf<UbiMQTTMessage?>(null) }
    val combinedChannel = remember { mutableStateOf(UbiChannel.empty) }
    // Bumped after every write to the merged copy; reading it in the render condition forces
    // recomposition even when the new copy compares equal to the old one.
    val updater = remember { mutableStateOf(0) }
    // Only one merge runs at a time, so an older, slower merge cannot overwrite a newer result.
    val mergeJob = remember { mutableStateOf<Job?>(null) }

    /**
     * Fire once on init.
     */
    LaunchedEffect(Unit) {
        // Seeds the copy with the raw channel only while it is still empty, which lets the message
        // merge below start working.
        if (combinedChannel.value == UbiChannel.empty) {
            combinedChannel.value = channel
            updater.value += 1
        }
    }

    LaunchedEffect(latestMQTTMessage.value) {
        mergeJob.value?.cancel()
        mergeJob.value = coroutineScope.launch {
            // A message arriving before the copy is seeded is not merged here; the channel effect
            // still picks it up on its next run.
            if (combinedChannel.value != UbiChannel.empty) {
                // The merge runs on the IO dispatcher and its result is applied back in the
                // composition scope.
                val combined = withContext(Dispatchers.IO) {
                    channel.combineMQTTMessage(latestMQTTMessage.value)
                }
                combinedChannel.value = combined
                updater.value += 1
            }
        }
    }

    /**
     * Listen channel changes.
     */
    LaunchedEffect(channel) {
        // Runs on first composition and on each new channel, with no empty check; it re-merges the
        // current channel with the last message seen, which may be null.
        mergeJob.value?.cancel()
        mergeJob.value = coroutineScope.launch {
            val combined = withContext(Dispatchers.IO) {
                channel.combineMQTTMessage(latestMQTTMessage.value)
            }
            combinedChannel.value = combined
            updater.value += 1
        }
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (combinedChannel.value != UbiChannel.empty && updater.value >= 0) {
            GlanceView_TopPanel(combinedChannel.value, GlanceView_NR1_ChannelStatus)

            // Receives the raw channel rather than the merged copy, and stores each message it
            // reports.
            GlanceView_MQTTView(channel) { latestMQTTMessage.value = it }

            /**
             * Tasks
             */
            if (combinedChannel.value.isSupportSchedulers(context)) {
                GlanceView_Tasks(channel = combinedChannel.value, onNavigate = onNavigate)
            }

            /**
             * Batch Control
             */
            if (combinedChannel.value.isSupportBatchControl(context)) {
                GlanceView_BatchControl(combinedChannel.value)
            }

            /**
             * DRC enabled warning.
             */
            if (channel.isDRCEnabled()) {
                UbiMessagePanel(
                    message = context.getString(R.string.ChannelGlance_DRCEnabled),
                )
            }

            /**
             * Grid display
             */
            BuildGridView(combinedChannel.value)
        } else {
            /**
             * Loading place holder.
             */
            UbiLoadingPlaceHolderView()
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BuildGridView(channel: UbiChannel) {
    // Two rows of two cells give four grid cells.
    val rows = 2
    val columns = 2
    FlowRow(
        maxItemsInEachRow = 2,
    ) {
        // Equal weight splits each row of two evenly.
        val width = Modifier.weight(1f)
        var counter = 0
        repeat(rows * columns) {
            counter += 1
            // Keys run "field1" to "field4", since the counter is incremented before use: the
            // first pass yields "field1".
            val id = "field${counter}"
            GlanceView_Grid_NR(
                modifier = width,
                channel = channel,
                fieldKey = id
            )
        }
    }
}
