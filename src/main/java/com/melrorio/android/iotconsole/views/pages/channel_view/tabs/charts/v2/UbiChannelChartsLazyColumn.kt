/*
 * Fills a lazy list with one padded, rounded chart card per channel field, followed by a fixed
 * spacer. Each card reads the shared chart data, rules, view toggles, anchor date, crosshair and
 * scroll offset from Compose state, so a change to any of them recomposes the visible cards.
 * Scroll changes raised inside a chart, by click or by slide, go through two remembered callbacks.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.AnchorDate
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.ChartData
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.UbiChartView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.canvas.UbiChartCanvasPainter

internal class UbiChannelChartsLazyColumn(
    private val channelFields: List<UbiChannelField>,
    private val chartData: MutableState<ChartData?>,
    private val scrollOffset: MutableState<Offset>,
    private val rules: MutableState<List<UbiChannelRule>>,
    private val state: State<UbiChannelChartsViewV2State>,
    private val anchorDate: MutableState<AnchorDate>,
    private val crossHair: MutableState<UbiChartCanvasPainter.CrossHair>,
): Function1<LazyListScope, Unit> {
    /**
     * This only declares the list's items; the state reads happen later inside each item's
     * composable, which subscribes those items to the states.
     */
    override fun invoke(lazyListScope: LazyListScope) = with(lazyListScope) {
        // The item index maps straight into channelFields, so an empty list yields only the
        // trailing spacer.
        items(channelFields.size) {
            val field = channelFields[it]

            Box(
                modifier = Modifier
                    .padding(16.dp)
                    .background(
                        color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                        shape = RoundedCornerShape(8.dp)
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // While chartData is null, the card draws only its background and padding, with no
                // chart inside.
                chartData.value?.let { data ->
                    val rules = rules.value
                    val boundary = getBoundary(field)
                    // The boundary comes from this card's field, while segments and content width
                    // are computed from the chart data, with no field passed in.
                    val segments = segments(chartData.value!!)
                    val contentWidth = contentWidthFactor(chartData.value!!)
                    // The rule, grid and statistics toggles sit in a nested state, so both the
                    // outer and the inner state are read here.
                    val viewInfo = this@UbiChannelChartsLazyColumn.state.value.misc.value
                    val showRules = viewInfo.rulesVisible
                    val showGrids = viewInfo.gridsVisible
                    val showStatistics = viewInfo.statisticVisible
                    val date = anchorDate.value
                    val crossHairData = crossHair.value
                    // Unlike the other inputs, the scroll offset is passed here as the state
                    // object itself, together with this field's key and the current crosshair.
                    val crossHairRelated = getCrossHairRelated(scrollOffset, field.key, data, crossHair.value)
                    val scroll = scrollOffset.value
                    // remember keyed on the scroll offset state keeps the same lambda across
                    // recompositions, so UbiChartView gets a stable callback; a different state
                    // instance creates a new one.
                    val scrollOffsetChanged: (Offset) -> Unit = remember(scrollOffset) { { onScrollOffsetChanged(scrollOffset, it) } }
                    // Slide changes go to a different helper than click changes, though both
                    // helpers receive the same shared scroll offset state.
                    val locatorOffsetUpdater: (Offset) -> Unit = remember(scrollOffset) { { onScrollOffsetChangedFromList(scrollOffset, it) } }
                    UbiChartView(
                        chartData = data,
                        rules = rules,
                        field = field,
                        boundary = boundary,
                        segments = segments,
                        contentWidthFactor = contentWidth,
                        rulesVisible = showRules,
                        statisticsVisible = showStatistics,
                        gridsVisible = showGrids,
                        anchorDate = date,
                        crossHair = crossHairData,
                        crossHairRelated = crossHairRelated,
                        scrollOffset = scroll,
                        onScrollOffsetChangeByClick = scrollOffsetChanged,
                        onScrollOffsetChangeBySlide = locatorOffsetUpdater,
                    )
                }
            }
        }
        // Trailing spacer item after the charts.
        item {
            // This item is always added, so the list holds channelFields.size plus one items.
            Spacer(modifier = Modifier.height(280.dp))
        }
    }
}
