/*
 * Draws the bottom strip of a channel list item: storage and traffic usage icons, an optional
 * storage-exceeded warning, a page indicator for the channel's field pages, and the last entry
 * date. BottomRow places the other composables in one Row. Tapping a usage icon or the warning
 * launches a coroutine that builds a localized message and passes it to the app singleton's
 * dialogEventDispatcher to show as a snackbar. Both usage icons get their tint from
 * computeColorOfPercentage, so they share the same thresholds.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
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
import com.melrorio.android.iotconsole.entities.channel.v2.isStorageUsageExcceeded
import com.melrorio.android.iotconsole.extensions.formattedPercentage
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The two page arguments are passed straight to BuildPager, which draws nothing unless
 * maxFieldsPageCount is greater than 1.
 */
@Composable
fun BottomRow(channel: UbiChannel, currentFieldsPage: Int, maxFieldsPageCount: Int) {
    val context = LocalContext.current
    // A channel with no lastEntryDate shows the localized no-data text instead, so the date slot
    // always has text.
    val formattedLastEntryDate: String =
        if (channel.lastEntryDate != null) channel.formattedLastEntryDate
        else {
            context.getString(R.string.Channel_NoFieldsData)
        }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The left group holds storage, then traffic, then the warning, and the date sits at the
        // far right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {

            StorageUsage(channel = channel)
            TrafficUsage(modifier = Modifier.padding(start = 5.dp), channel)
            BuildWarning(channel)
            // The two Spacers have equal weight, so they split the leftover width evenly and the
            // pager ends up midway between the warning and the date.
            Spacer(modifier = Modifier.weight(1F))
            BuildPager(currentFieldsPage, maxFieldsPageCount)
            Spacer(modifier = Modifier.weight(1F))
            Text(
                text = formattedLastEntryDate,
                color = MaterialTheme.colors.secondary.copy(alpha = 0.8F),
                maxLines = 1,
                style = TextStyle(fontSize = 12.sp)
            )
        }
    }
}

/**
 * The usage value is drawn against a total of 1.0, so computedStorageUsagePercentage is read as a
 * fraction where 1.0 means full.
 */
@Composable
fun StorageUsage(channel: UbiChannel) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The interaction source is remembered so the same instance is kept across recompositions;
    // with indication null, a tap shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box(Modifier.clickable(
        interactionSource = interactionSource,
        indication = null
    ) {
        // The message is the label, a colon, then the formatted percentage, built from the channel
        // captured when this item last composed.
        scope.launch(Dispatchers.IO) {
            val msg =
                context.getString(R.string.Channel_StorageUsage) + ":" + channel.computedStorageUsagePercentage.formattedPercentage
            UbiApp.singleton.dialogEventDispatcher.showSnack(msg)
        }
    }) {
        UbiPercentageIcon(
            iconId = R.drawable.internaldrive,
            value = channel.computedStorageUsagePercentage,
            total = 1.0,
            color = colorResource(id = computeColorOfPercentage(channel.computedStorageUsagePercentage))
        )
    }

}

/**
 * Emits nothing unless isStorageUsageExcceeded is true; otherwise it draws a 12 dp red triangle
 * that shows the exceeded message when tapped.
 */
@Composable
fun BuildWarning(channel: UbiChannel) {

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    if (channel.isStorageUsageExcceeded()) {
        val interactionSource = remember { MutableInteractionSource() }

        Box(Modifier.clickable(
            interactionSource = interactionSource,
            indication = null
        ) {
            scope.launch(Dispatchers.IO) {
                val msg =
                    context.getString(R.string.Channel_StorageUsage_Exceeded)
                UbiApp.singleton.dialogEventDispatcher.showSnack(msg)
            }
        }) {
            Icon(
                painter = painterResource(R.drawable.exclamationmark_triangle_fill),
                contentDescription = null,
                modifier = Modifier
                    .size(12.dp),
                tint = colorResource(R.color.melroRioRedColor),
            )
        }
    }
}

/**
 * Draws one 12 by 2 dp bar per page and highlights the bar whose index equals currentFieldsPage;
 * for example, a count of 3 with current 1 gives muted, blue, muted. If currentFieldsPage is
 * outside 0 until maxFieldsPageCount, no bar is highlighted.
 */
@Composable
fun BuildPager(currentFieldsPage: Int, maxFieldsPageCount: Int) {
    if (maxFieldsPageCount > 1) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            for (index in 0 until maxFieldsPageCount) {
                Box(
                    modifier = Modifier
                        .size(width = 12.dp, height = 2.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(
                            if (index == currentFieldsPage) colorResource(R.color.melroRioBlueColor)
                            else colorResource(R.color.melroRioMutedColor)
                        )
                )
            }
        }
    }

}

/**
 * Works like StorageUsage but applies the caller's modifier before clickable, so padding passed
 * in, such as the 5 dp start padding from BottomRow, lies outside the tappable area.
 */
@Composable
fun TrafficUsage(modifier: Modifier, channel: UbiChannel) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val interactionSource = remember { MutableInteractionSource() }
    Box(modifier.clickable(
        interactionSource = interactionSource,
        indication = null
    ) {
        scope.launch(Dispatchers.IO) {
            val msg =
                context.getString(R.string.Channel_TrafficUsage) + ":" + channel.computedTrafficUsagePercentage.formattedPercentage
            UbiApp.singleton.dialogEventDispatcher.showSnack(msg)
        }
    }) {
        UbiPercentageIcon(
            iconId = R.drawable.network,
            value = channel.computedTrafficUsagePercentage,
            total = 1.0,
            color = colorResource(id = computeColorOfPercentage(channel.computedTrafficUsagePercentage))
        )
    }
}

/**
 * Returns a color resource id that callers resolve with colorResource: below 0.6 is Low, from 0.6
 * up to but not including 0.9 is Medium, and 0.9 or more is High. For example, 0.75 gives Medium
 * and exactly 0.9 gives High. NaN fails both comparisons and so also gives High.
 */
fun computeColorOfPercentage(percentage: Double): Int {
    return if (percentage < 0.6) {
        R.color.ubiPercentageIcon_Low
    } else if (percentage < 0.9) {
        R.color.ubiPercentageIcon_Medium
    } else {
        R.color.ubiPercentageIcon_High
    }
}
