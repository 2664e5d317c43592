/*
 * Shows a glance screen for a channel, built from a copy of the channel merged with the latest
 * MQTT message. GlanceView_MQTTView passes each incoming message back into latestMQTTMessage,
 * which restarts the merge effect, and each merge result goes into combinedChannel and bumps
 * updater. The merged copy feeds the top panel, the optional scheduler and batch-control sections,
 * and a two-field grid. A loading placeholder shows until combinedChannel holds something other
 * than UbiChannel.empty.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views.nr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GlanceView_NR2(
    channel: UbiChannel,
    onNavigate: (routeSection: String) -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    var latestMQTTMessage by remember {
        mutableStateOf<UbiMQTTMessage?>(null)
    }

    // bumped on every channel update to force recomposition
    var updater by remember { mutableStateOf(0) }
    // UbiChannel.empty serves as a marker for "nothing to show yet", which both the first effect
    // and the Column below check against.
    var combinedChannel by remember { mutableStateOf(UbiChannel.empty) }
    // Keyed on Unit, so it runs once when the composable enters composition. It shows the raw
    // channel at once if the merge effect has not already stored a result.
    LaunchedEffect(Unit) {
        if (combinedChannel == UbiChannel.empty) {
            combinedChannel = channel
            updater += 1
        }
    }

    // Runs on first composition and on each new channel or message, re-applying the last
    // received MQTT message. The merge runs inside this one effect, so a newer key cancels it and
    // a stale merge cannot overwrite a newer one. It starts from the channel parameter, not
    // combinedChannel, so each result is the current channel plus only the latest message.
    LaunchedEffect(channel, latestMQTTMessage) {
        run {
            // The merge runs on Dispatchers.IO so it does not block the main thread. The two
            // assignments after it run back in the effect's own context.
            val newChannel = withContext(Dispatchers.IO) { channel.combineMQTTMessage(latestMQTTMessage) }
            combinedChannel = newChannel
            updater += 1
        }
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // updater starts at 0 and is only ever incremented, so the second test always passes.
        // Reading it ties this block to every bump.
        if (combinedChannel != UbiChannel.empty && updater >= 0) {
            GlanceView_TopPanel(combinedChannel, GlanceView_NR2_ChannelStatus)
            // This view receives the raw channel parameter, not the merged copy. Each message it
            // reports replaces latestMQTTMessage and so triggers a fresh merge.
            GlanceView_MQTTView(channel) {
                latestMQTTMessage = it
            }

            if (combinedChannel.isSupportSchedulers(context)) {
                GlanceView_Tasks(channel = combinedChannel, onNavigate = onNavigate)
            }

            if (combinedChannel.isSupportBatchControl(context)) {
                GlanceView_BatchControl(channel = combinedChannel)
            }

            // Unlike the neighbouring checks, this one reads the unmerged channel parameter rather
            // than combinedChannel.
            if (channel.isDRCEnabled()) {
                UbiMessagePanel(
                    message = context.getString(R.string.ChannelGlance_DRCEnabled)
                )
            }

            // The grid is drawn from the merged copy, so its fields reflect the latest message
            // once a merge finishes.
            combinedChannel.BuildGridView()
        } else {
            UbiLoadingPlaceHolderView()
        }
    }

}

/**
 * Lays out field cells in a FlowRow that wraps after two items. Each cell has weight 1f, so two
 * cells split one row evenly.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun UbiChannel.BuildGridView() {
    FlowRow(maxItemsInEachRow = 2) {
        // The keys 1 and 2 become the field names "field1" and "field2", giving exactly one full
        // row.
        arrayOf(1, 2).forEach { fieldKey ->
            GlanceView_Grid_NR(
                modifier = Modifier.weight(1f),
                channel = this@BuildGridView,
                fieldKey = "field$fieldKey"
            )
        }
    }
}
