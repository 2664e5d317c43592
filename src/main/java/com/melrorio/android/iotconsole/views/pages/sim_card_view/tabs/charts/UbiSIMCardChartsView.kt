/*
 * Shows a loading placeholder while usage is null. Otherwise it computes the records once per
 * usage value and draws them as bars on a Canvas, scaled against the largest total. A
 * computeRecords failure becomes an Error result, which shows the empty view just as an empty
 * record list does. Below the chart, a row labelled with the usage's month hands the usage back
 * through onOpenUsageLogs.
 */
package com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCardUsage
import com.melrorio.android.iotconsole.extensions.ubiFormatYYYYMMSlang
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.detail.BuildRow111

/**
 * The Charts tab: one bar per day of the month's total usage, the busiest day in the accent colour,
 * and a row that opens the month's usage logs.
 */
@Composable
fun UbiSIMCardChartsView(
    usage: UbiSIMCardUsage?,
    onOpenUsageLogs: (UbiSIMCardUsage) -> Unit
) {
    // Used only to read the logs row's label string.
    val context = LocalContext.current
    // Null covers both still loading and a failed load, since the page sets usage only on success.
    if (usage == null) {
        UbiLoadingPlaceHolderView()
        return
    }
    // Days without a record are filled with zero records, so each day of the range has a slot.
    val computeResult = remember(usage) {
        // Keyed on usage, so records are rebuilt only when a different usage value arrives, not on
        // every recomposition.
        try {
            usage.computeRecords()
        } catch (e: Exception) {
            // Wrapping the failure keeps composition from throwing; the chart section then falls
            // to the empty view.
            UbiSIMCardUsage.ComputeRecordsResult.Error(e)
        }
    }
    // Colours are read here because the Canvas draw block is not composable and cannot call the
    // theme or colorResource.
    val barColor = MaterialTheme.colors.secondary
    val maxBarColor = colorResource(R.color.melroRioAccentColor)
    Column(modifier = Modifier.padding(16.dp)) {
        PageHelper.BuildInfoListSection {
            // Any result other than Success yields null, which is treated the same as an empty
            // list.
            val records = (computeResult as? UbiSIMCardUsage.ComputeRecordsResult.Success)?.records
            if (records.isNullOrEmpty()) {
                UbiEmptyDataView()
            } else {
                // Safe to call maxOf here only because the empty case was handled above.
                val maxTotal = records.maxOf { it.total }
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .padding(12.dp)
                ) {
                    // Each record gets an equal slice of the width, for example 300 px over 30
                    // records gives 10 px slots.
                    val slotWidth = size.width / records.size
                    // A bar's height is its total over maxTotal times the canvas height, so the
                    // busiest day fills the height and a zero day draws nothing; with 10 px slots
                    // each bar is 7 px wide, starting 1.5 px into its slot.
                    records.forEachIndexed { index, record ->
                        val barHeight = if (maxTotal > 0) (record.total / maxTotal).toFloat() * size.height else 0f
                        // The accent colour follows the record's own isMax flag, not a comparison
                        // with maxTotal made here.
                        drawRect(
                            color = if (record.isMax) maxBarColor else barColor,
                            topLeft = Offset(index * slotWidth + slotWidth * 0.15f, size.height - barHeight),
                            size = Size(slotWidth * 0.7f, barHeight)
                        )
                    }
                }
            }
        }
        PageHelper.BuildInfoListSpacer()
        PageHelper.BuildInfoListSection {
            // The value is the month of usage.from, formatted in the usage's own timezone; tapping
            // it passes this same usage to onOpenUsageLogs.
            BuildRow111(
                label = context.getString(R.string.UbiSIMCardUsage_Logs),
                value = usage.from.ubiFormatYYYYMMSlang(usage.timezone.toTimeZone()),
                bottomBorderVisible = false,
                action = { onOpenUsageLogs(usage) }
            )
        }
    }
}
