/*
 * Supplies the content of a lazy list as a (LazyListScope) -> Unit function: one item per channel
 * field, then a fixed 280 dp spacer. Each invoke builds a single ChannelFieldItem from the
 * constructor arguments and registers channelFields.size items, and each of them calls
 * ChannelFieldItem with its item scope and index. chartData, rules, widths and cursor states are
 * handed on unchanged, so every field's chart works against the same state objects the owner
 * holds.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import android.content.Context

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.ChartData
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.canvas.UbiChartCanvasPainter

/**
 * chartData is typed to allow null and rules is mutable state; this class reads neither, it only
 * passes them to ChannelFieldItem.
 */
internal class UbiChannelChartsLazyListContent(
    private val channelFields: List<UbiChannelField>,
    private val chartData: MutableState<ChartData?>,
    private val context: Context,
    private val rules: MutableState<List<UbiChannelRule>>,
    private val spacing: Offset,
    private val canvasWidth: MutableState<Float>,
    private val canvasWidthY: MutableState<Float>,
    private val scrollState: ScrollState,
    private val state: State<UbiChannelChartsViewV3State>,
    private val crossHair: MutableState<UbiChartCanvasPainter.CrossHair>,
    private val locatorCursor: MutableState<Offset>,
    private val scrollOffset: MutableState<Offset>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyList: LazyListScope) {
        // Items are looked up by index into channelFields, so an empty list yields only the
        // footer. One ChannelFieldItem serves every index and holds the same scrollState,
        // crossHair, locatorCursor and scrollOffset.
        val itemContent = ChannelFieldItem(
                channelFields = channelFields,
                chartData = chartData,
                context = context,
                rules = rules,
                spacing = spacing,
                canvasWidth = canvasWidth,
                canvasWidthY = canvasWidthY,
                scrollState = scrollState,
                state = state,
                crossHair = crossHair,
                locatorCursor = locatorCursor,
                scrollOffset = scrollOffset
            )
        // count is taken from channelFields when invoke runs; the lambda forwards its
        // LazyItemScope receiver and the item index to the shared ChannelFieldItem.
        lazyList.items(
            count = channelFields.size,
            itemContent = { itemContent(this, it) }
        )
        // Added after the field items, so it is always the last entry, leaving 280 dp of empty
        // space below the final chart.
        lazyList.item { Spacer(modifier = Modifier.height(280.dp)) }
    }
}
