/*
 * Renders the bottom strip of a channel list item: a storage-usage icon, a traffic-usage icon,
 * then the last-entry date pushed to the far end. BottomRow lays out the row and hands each icon
 * to StorageUsage or TrafficUsage, which share one pattern. computeColorOfPercentage picks each
 * icon's color from the percentage. Tapping an icon launches a coroutine that sends a snack
 * message with the formatted percentage through the app-wide dialog event dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_percentage_icon.UbiPercentageIcon
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedStorageUsagePercentage
import com.melrorio.android.iotconsole.entities.channel.v2.computedTrafficUsagePercentage
import com.melrorio.android.iotconsole.entities.channel.v2.formattedLastEntryDate
import com.melrorio.android.iotconsole.extensions.formattedPercentage
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun BottomRow(channel: UbiChannel) {
    val context = LocalContext.current
    // The formatted date is read only when lastEntryDate is set; otherwise the
    // Channel_NoFieldsData string resource is shown instead.
    val lastEntryDateTime = if (channel.lastEntryDate != null) {
        channel.formattedLastEntryDate
    } else {
        context.getString(R.string.Channel_NoFieldsData)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 6.dp, end = 6.dp)
        ) {
            StorageUsage(channel = channel)
            TrafficUsage(channel = channel)
            // The weighted spacer takes all remaining width, so the date text sits at the end edge
            // however wide the icons are.
            Spacer(modifier = Modifier.weight(weight = 1f))
            Text(
                text = lastEntryDateTime,
                maxLines = 1,
                style = TextStyle(fontSize = 10.sp)
            )

        }
    }
}

@Composable
fun StorageUsage(channel: UbiChannel) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    Box(
        modifier = Modifier.clickable {
            // The coroutine runs on Dispatchers.IO in the scope from rememberCoroutineScope, so it
            // is cancelled if this item leaves the composition. The message joins the label and
            // the percentage with a colon and no space.
            coroutineScope.launch(Dispatchers.IO) {
                UbiApp.singleton.dialogEventDispatcher.showSnack(message = "${context.getString(R.string.Channel_StorageUsage)}:${channel.computedStorageUsagePercentage.formattedPercentage}")
            }
        },
        contentAlignment = Alignment.TopStart
    ) {
        // With total = 1.0 the value is read as a fraction, so 0.45 stands for 45 percent.
        UbiPercentageIcon(
            iconId = R.drawable.ubi_percentage_icon_internaldrive,
            value = channel.computedStorageUsagePercentage,
            total = 1.0,
            color = colorResource(id = channel.computedStorageUsagePercentage.computeColorOfPercentage())
        )
    }
}

@Composable
fun TrafficUsage(channel: UbiChannel) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    Box(
        modifier = Modifier.clickable {
            // Same pattern as StorageUsage, but with the traffic label and
            // computedTrafficUsagePercentage.
            coroutineScope.launch(Dispatchers.IO) {
                UbiApp.singleton.dialogEventDispatcher.showSnack(message = "${context.getString(R.string.Channel_TrafficUsage)}:${channel.computedTrafficUsagePercentage.formattedPercentage}")
            }
        },
        contentAlignment = Alignment.TopStart
    ) {
        UbiPercentageIcon(
            iconId = R.drawable.network,
            value = channel.computedTrafficUsagePercentage,
            total = 1.0,
            color = colorResource(id = channel.computedTrafficUsagePercentage.computeColorOfPercentage())
        )
    }
}

/**
 * Returns a color resource id that callers resolve with colorResource. Below 0.6 gives Low, 0.6 up
 * to below 0.9 gives Medium, and the rest gives High. For example, 0.75 gives Medium and 0.9 gives
 * High. NaN fails both comparisons, so it also gives High.
 */
fun Double.computeColorOfPercentage(): Int {
    if (this < 0.6) {
        return R.color.ubiPercentageIcon_Low
    } else if (this < 0.9) {
        return R.color.ubiPercentageIcon_Medium
    } else {
        return R.color.ubiPercentageIcon_High
    }
}
