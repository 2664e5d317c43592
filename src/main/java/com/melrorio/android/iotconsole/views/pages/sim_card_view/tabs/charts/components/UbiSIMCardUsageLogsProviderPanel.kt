/*
 * Shows a full-width dialog pinned to the bottom of the screen and 80% of the screen's height. Its
 * content slides up and fades in once a flag flips after the first composition. The list itself is
 * built by UbiSIMCardUsageLogsProviderPanelContent. It receives the records, an empty list when
 * records is null, together with their count and the usage. Each record row shows the day, the
 * total, and download and upload figures when present, followed by an inset divider.
 */
package com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts.components

import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCardUsage
import com.melrorio.android.iotconsole.extensions.formattedYYYYMMDD
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * Bottom sheet listing one month's usage records, newest first. Back press and outside taps close
 * it through onClose, as does a downward swipe on its title.
 */
@Composable
fun UbiSIMCardUsageLogsProviderPanel(
    onClose: () -> Unit,
    simCardUsage: UbiSIMCardUsage,
    records: List<UbiSIMCardUsage.Record>?
) {
    // Passed to the panel content.
    val context = LocalContext.current
    // Flipped after the first composition so AnimatedVisibility plays the enter transition.
    val animateTrigger = remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once each time the panel enters composition, after the first frame
    // has shown the content hidden.
    LaunchedEffect(Unit) {
        setAnimateTrigger(animateTrigger)
    }
    // usePlatformDefaultWidth false lets the sheet span the screen; back press and outside taps
    // raise onDismissRequest, built from onClose by DismissAction. The dialog window's gravity is
    // then set to bottom, so the sheet sits against the lower edge.
    Dialog(
        onDismissRequest = DismissAction(onClose),
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {
        (LocalView.current.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)
        // Height is 80% of the screen height in dp, for example 640 dp on an 800 dp screen, and
        // Bottom arrangement keeps the animated content at the lower edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.background,
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height((LocalConfiguration.current.screenHeightDp * 0.8).toInt().dp),
            verticalArrangement = Arrangement.Bottom
        ) {
            // Entering slides up by its own height over 300 ms while fading in over 800 ms, so the
            // fade finishes after the slide; leaving runs both over 300 ms. content is the value
            // returned by calling UbiSIMCardUsageLogsProviderPanelContent here, with dirty set to
            // the record count, or 0 when records is null.
            AnimatedVisibility(
                visible = animateTrigger.value,
                enter = slideInVertically(
                    tween(durationMillis = 300, easing = FastOutLinearInEasing),
                    initialOffsetY = { it }
                ) + fadeIn(tween(300 + 500)),
                exit = slideOutVertically(
                    tween(durationMillis = 300, easing = FastOutLinearInEasing),
                    targetOffsetY = { it }
                ) + fadeOut(tween(300)),
                content = UbiSIMCardUsageLogsProviderPanelContent(
                    onClickDismiss = onClose,
                    dirty = records?.size ?: 0,
                    records = records ?: listOf(),
                    simCardUsage = simCardUsage,
                    context = context
                )
            )
        }
    }
}

/**
 * One usage record: its day on the left, the total on the right, with download and upload below
 * the total for records that carry them.
 */
@Composable
internal fun BuildRecordView(record: UbiSIMCardUsage.Record) {
    // Needed for the localised download and upload labels.
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = record.date.formattedYYYYMMDD,
            color = MaterialTheme.colors.secondary,
            fontSize = 14.sp
        )
        // The weighted spacer takes all spare width, pushing the totals column to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        // End alignment right-aligns the total and the detail line under it.
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = record.formattedTotal,
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 14.sp
            )
            // Either value being present is enough, so a record carrying only one still prints
            // both labels.
            if (record.download != null || record.upload != null) {
                // Reads as label, value, label, value, joined by single spaces.
                Text(
                    text = listOf(
                        UbiSIMCardUsage.Record.ChartEntry.EntryType.Download.label(context),
                        record.formattedDownload,
                        UbiSIMCardUsage.Record.ChartEntry.EntryType.Upload.label(context),
                        record.formattedUpload
                    ).joinToString(" "),
                    color = MaterialTheme.colors.secondary,
                    fontSize = 12.sp
                )
            }
        }
    }
    // Drawn after every row, inset to match the row's horizontal padding.
    Divider(modifier = Modifier.padding(horizontal = 16.dp))
}
