/*
 * Renders the at-a-glance page for one channel, merging its stored values with live MQTT updates.
 * Four remembered states hold the latest feeds and entry date from two sources. The device source
 * is filled by the MQTT panel's callback, and the account source by a coroutine listening on the
 * app-wide event stream. Each recomposition rebuilds combinedChannel from the channel plus these
 * states. The top panel, last-entry text and fields list read that merged copy, while the status
 * view, MQTT panel and DRC check use the unmerged channel.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.combineLatest
import com.melrorio.android.iotconsole.entities.channel.v2.formattedLastEntryDate
import com.melrorio.android.iotconsole.entities.channel.v2.isDRCEnabled
import com.melrorio.android.iotconsole.entities.channel.v2.isSupportMQTT
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTClientService
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTMessage
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components.GlanceView_ChannelFieldsView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components.GlanceView_ChannelStatusView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components.GlanceView_MQTTView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components.GlanceView_TopPanel

import java.util.Date

@Composable
fun GlanceView_Generic(channel: UbiChannel) {
    val context = LocalContext.current

    // An empty list and a null date mean no live data has arrived yet from that source.
    // Remembering them keeps them across recompositions.
    var latestMQTTFeedsFromDevice by remember {
        mutableStateOf(emptyList<UbiMQTTMessage.Feed>())
    }
    var latestMQTTFeedsFromAccount by remember {
        mutableStateOf(emptyList<UbiMQTTMessage.Feed>())
    }
    var latestMQTTEntryDateFromDevice by remember {
        mutableStateOf<Date?>(null)
    }
    var latestMQTTEntryDateFromAccount by remember {
        mutableStateOf<Date?>(null)
    }

    // Overlay the live MQTT values, first from the device, then from the account
    val combinedChannel = channel.combineLatest(
        latestMQTTFeedsFromDevice.map { it.asLastValue },
        latestMQTTEntryDateFromDevice,
    ).combineLatest(
        latestMQTTFeedsFromAccount.map { it.asLastValue },
        latestMQTTEntryDateFromAccount,
    )
    // Recomputed on every recomposition from combinedChannel, so a newer MQTT date is shown as
    // soon as either source updates its state.
    val lastEntryText = context.getString(
        R.string.ChannelGlance_LastEntryDate,
        combinedChannel.formattedLastEntryDate
    )

    // Keyed on channelId, so a different channel cancels this collector and starts a new one. The
    // collector runs until the composable leaves the composition.
    LaunchedEffect(channel.channelId) {
        UbiEventSystem.singleton
            .events.collect {
                // The event stream carries other event types too. Only account-level MQTT messages
                // are used here.
                if (it !is UbiMQTTClientService.MQTTMessageFromAccountReceived) {
                    return@collect
                }
                // A message for another channel, or a null message, is dropped so this page never
                // shows another channel's values.
                if (it.message?.channelId != channel.channelId) {
                    return@collect
                }
                // Assigning the state triggers recomposition, which rebuilds combinedChannel with
                // these account values.
                latestMQTTFeedsFromAccount = it.message.feeds
                latestMQTTEntryDateFromAccount = it.message.createdAt
            }
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
        ,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlanceView_TopPanel(combinedChannel) {
            // The status view gets the raw channel, not the merged one.
            GlanceView_ChannelStatusView(channel)
        }
        // Without MQTT support, no device callback exists, so the device states stay empty and
        // null.
        if (channel.isSupportMQTT(context)) {
            GlanceView_MQTTView(channel) {
                // Called by the MQTT panel with each device message; it stores the feeds and date
                // for the next merge.
                latestMQTTFeedsFromDevice = it.feeds
                latestMQTTEntryDateFromDevice = it.createdAt
            }
        }
        Box(contentAlignment = Alignment.TopStart) {
            Text(
                style = TextStyle(fontSize = 14.sp),
                text = lastEntryText,
                color = colorResource(R.color.melroRioMutedColor),
                modifier = Modifier
                    .padding(top = 10.dp)
            )
        }
        // The DRC notice depends only on the stored channel and ignores live values.
        if (channel.isDRCEnabled()) {
            UbiMessagePanel(
                message = context.getString(R.string.ChannelGlance_DRCEnabled)
            )
        }
        // Shows the merged field values, so live readings from either source replace the stored
        // ones here.
        GlanceView_ChannelFieldsView(combinedChannel)
    }
}
