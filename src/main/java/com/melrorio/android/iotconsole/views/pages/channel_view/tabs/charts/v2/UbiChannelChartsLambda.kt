/*
 * Renders a channel's charts tab as a callable composable object that holds the shared chart,
 * scroll, rule, anchor-date, cross-hair, locator and options states. When invoked, it passes these
 * states to the chart list and to the locator bar. The list and the locator read the same scroll
 * offset state, and the locator's expanded flag and cursor are written back through handler
 * objects. Only a loading placeholder shows until chart data exists and the reload counter is
 * non-zero.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.AnchorDate
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.ChartData
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.canvas.UbiChartCanvasPainter
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.locator.UbiChartLocator
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options.UbiChartViewOptionsProviderModifier
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options.UbiChartViewOptionsProviderState

/**
 * Charts tab content: the chart list with the locator bar over its bottom edge,
 * or a loading placeholder while no chart data is available.
 */
internal class UbiChannelChartsLambda(private val chartDataState: MutableState<ChartData?>, private val listState: LazyListState, private val channelFields: List<UbiChannelField>, private val scrollOffsetState: MutableState<Offset>, private val rulesState: MutableState<List<UbiChannelRule>>, private val chartViewState: State<UbiChannelChartsViewV2State>, private val anchorDateState: MutableState<AnchorDate>, private val crossHairState: MutableState<UbiChartCanvasPainter.CrossHair>, private val isChartLocatorExpandedState: MutableState<Boolean>, private val locatorCursorState: MutableState<Offset>, private val chartViewOptionsProviderState: State<UbiChartViewOptionsProviderState>) {
    /**
     * Called from composition, so reading .value on any of the held states here makes this call
     * recompose when that state changes.
     */
    @Composable
    operator fun invoke() {
        if (chartDataState.value != null) {
            // A zero reload counter means the charts have not been loaded yet
            if (reloadCounter.value != 0) {
                // The outer Box stacks its children, so the locator drawn second overlays the list
                // instead of taking space from it.
                Box(modifier = Modifier
                    .fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    LazyColumn(modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(), state = listState, content = UbiChannelChartsLazyColumn(channelFields = channelFields, chartData = chartDataState, scrollOffset = scrollOffsetState, rules = rulesState, state = chartViewState, anchorDate = anchorDateState, crossHair = crossHairState))
                    // The locator strip is 48 dp tall and lifted 48 dp off the bottom edge, so it
                    // covers the band from 48 to 96 dp above the bottom of the list.
                    Box(modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 48.dp)
                        .fillMaxWidth()
                        .height(48.dp), contentAlignment = Alignment.TopStart) {
                        // The request range, timezone, width factor and segments all come from the
                        // current chart data, which the check above found non-null in this pass.
                        // Each handler is wrapped in remember keyed on its state object, so the
                        // same handler instance lasts across recompositions and a new one is made
                        // only when a different state object is passed in.
                        UbiChartLocator(begin = chartDataState.value!!.feeds.requestBegin, end = chartDataState.value!!.feeds.requestEnd, timezone = chartDataState.value!!.timezone, contentWidthFactor = contentWidthFactor(chartDataState.value!!), spacing = Offset(130f, 30f), segments = segments(chartDataState.value!!), scrollOffset = scrollOffsetState.value, expanded = isChartLocatorExpandedState.value, onExpandedChange = remember(isChartLocatorExpandedState) { ChartLocatorExpandedHandler(isChartLocatorExpandedState) }, cursor = locatorCursorState.value, onCursorChange = remember(locatorCursorState) { LocatorOffsetUpdater(locatorCursorState) })
                    }
                }
            } else {
                UbiLoadingPlaceHolderView()
            }
        } else {
            UbiLoadingPlaceHolderView()
        }
        // Runs after either branch, so the options provider is applied whether or not charts are
        // shown.
        UbiChartViewOptionsProviderModifier(providerState = chartViewOptionsProviderState.value)
    }
}
