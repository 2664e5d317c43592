/*
 * Builds the channel charts screen body as a callable composable object that holds references to
 * Compose states and scroll states instead of copies of their values. When invoked, it shows a
 * loading placeholder until chart data exists and the reload counter is non-zero. After that it
 * shows a lazy list of charts with a locator bar drawn over the bottom of the list. When the
 * locator is expanded, a canvas draws a preview from the chart data and scroll offset, and drag
 * gestures write to the locatorCursor state. The list content, the locator canvas and the drag
 * handler share locatorCursor, scrollOffset and chartData, so a write from one shows up in the
 * others on the next recomposition.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.extensions.toDp
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.ChartData
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.canvas.UbiChartCanvasPainter
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options.UbiChartViewOptionsProviderModifier
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options.UbiChartViewOptionsProviderState

/**
 * Every field is a state or scroll holder that is read through .value inside invoke. Because the
 * reads happen during composition, a change to any of them, such as chartData, reloadCounter or
 * isChartLocatorExpanded, recomposes this content.
 */
internal class UbiChannelChartsViewV3ContentLambda constructor(
    private val chartData: MutableState<ChartData?>,
    private val reloadCounter: MutableState<Int>,
    private val listState: LazyListState,
    private val channelFields: List<UbiChannelField>,
    private val context: Context,
    private val rules: MutableState<List<UbiChannelRule>>,
    private val spacing: Offset,
    private val canvasWidth: MutableState<Float>,
    private val canvasWidthY: MutableState<Float>,
    private val scrollState: ScrollState,
    private val viewState: State<UbiChannelChartsViewV3State>,
    private val crossHair: MutableState<UbiChartCanvasPainter.CrossHair>,
    private val locatorCursor: MutableState<Offset>,
    private val scrollOffset: MutableState<Offset>,
    private val isChartLocatorExpanded: MutableState<Boolean>,
    private val chartViewOptionsProviderState: State<UbiChartViewOptionsProviderState>,
) {
    /**
     * Declared as operator invoke, so a caller uses an instance like a composable lambda, for
     * example content().
     */
    @Composable
    operator fun invoke() {
        // A null chartData falls through to the outer else and shows the placeholder. The options
        // provider at the end is still composed.
        if (chartData.value != null) {
            // With data present, a counter of 0 still shows the placeholder. Any other value,
            // negative included, shows the charts.
            if (reloadCounter.value != 0) {
                // Children of this Box stack, so the locator Box placed after the LazyColumn draws
                // above the list.
                Box(modifier = Modifier.fillMaxSize()) {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                        state = listState,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The call builds a function that is then applied to this LazyListScope
                        // through (this). It receives the same state objects the locator uses, so
                        // scrollOffset and locatorCursor are shared with it.
                        UbiChannelChartsLazyListContent(
                            channelFields,
                            chartData,
                            context,
                            rules,
                            spacing,
                            canvasWidth,
                            canvasWidthY,
                            scrollState,
                            viewState,
                            crossHair,
                            locatorCursor,
                            scrollOffset,
                        )(this)
                    }
                    // Chart locator bar pinned to the bottom of the chart list
                    Box(
                        modifier = Modifier.align(Alignment.BottomCenter)
                            .padding(bottom = 48.dp)
                            .fillMaxWidth()
                            .height(48.dp)
                    ) {
                        // A plain wrapper with no modifiers. The expanded pill and the handle
                        // below are stacked inside it.
                        Box(modifier = Modifier) {
                            // The background pill, the preview canvas and the drag area exist only
                            // while the locator is expanded. When it is collapsed, their
                            // remembered canvasSize is discarded.
                            if (isChartLocatorExpanded.value) {
                                Box(
                                    modifier = Modifier.fillMaxSize()
                                        .clip(CircleShape)
                                        .background(
                                            color = colorResource(R.color.melroRioBlueColor).copy(alpha = 0.07F),
                                            shape = CircleShape,
                                        )
                                ) {
                                    // Remembered inside the expanded branch, so it starts again
                                    // from Size.Zero each time the locator is collapsed and
                                    // expanded. The same state object goes to both ChartCanvasDraw
                                    // and detectLocatorDrag.
                                    val canvasSize = remember { mutableStateOf(Size.Zero) }
                                    // The end padding is the same 130F value passed through toDp,
                                    // plus 16.dp, as the Spacer below. This keeps a strip on the
                                    // right free of the canvas, where the handle sits.
                                    Box(
                                        modifier = Modifier.fillMaxSize()
                                            .padding(
                                                start = 16.dp,
                                                end = Offset(130F, 30F).x.toDp() + 16.dp,
                                            )
                                            .background(
                                                color = colorResource(R.color.melroRioBlueColor).copy(alpha = 0.1F)
                                            )
                                    ) {
                                        // ChartCanvasDraw returns a drawing function that runs
                                        // against this DrawScope. It gets canvasSize as sizeState
                                        // along with the shared chart, scroll and cursor states.
                                        Canvas(modifier = Modifier.fillMaxSize()) {
                                            ChartCanvasDraw(
                                                sizeState = canvasSize,
                                                context = context,
                                                chartData = chartData,
                                                scrollOffset = scrollOffset,
                                                locatorCursor = locatorCursor,
                                            )(this)
                                        }
                                        // This Box is placed after the Canvas and has the same
                                        // size, so it sits on top and receives the touches over
                                        // the preview. Using pointerInput(Unit) keeps one gesture
                                        // coroutine across recompositions because the key never
                                        // changes. The coroutine keeps working because it holds
                                        // the state objects themselves, not their values.
                                        Box(
                                            modifier = Modifier.fillMaxSize()
                                                .pointerInput(Unit) {
                                                    detectLocatorDrag(canvasSize, locatorCursor)
                                                }
                                        )
                                    }
                                    // This Spacer uses padding on all sides built from the same
                                    // 130F-plus-16.dp amount as the end padding above.
                                    Spacer(modifier = Modifier.padding(Offset(130F, 30F).x.toDp() + 16.dp))
                                }
                            }
                            // x sets the dp padding around the handle area, and y is used both to
                            // trim the handle height and to shift it down.
                            val locatorOffset = Offset(2F, 1F)
                            // Worked example: y = 1, so the trim is (1 * 2) = 2F converted with
                            // toDp, and the handle is 48.dp minus that. For the width, half of
                            // this height is used.
                            val locatorHeight = 48.dp - (locatorOffset.y * 2).toDp()
                            // CenterEnd puts the handle at the right edge. The x offset of
                            // locatorHeight / 2 - 10.dp then moves it by half its height, less
                            // 10.dp.
                            BoxWithConstraints(
                                modifier = Modifier.fillMaxWidth()
                                    .padding(locatorOffset.x.dp)
                                    .offset(
                                        x = locatorHeight / 2 - 10.dp,
                                        y = locatorOffset.y.dp,
                                    ),
                                contentAlignment = Alignment.CenterEnd,
                            ) {
                                // This reads the same flag as the pill, so the handle appears and
                                // disappears with it. It slides in and out horizontally on a
                                // low-stiffness spring instead of snapping.
                                AnimatedVisibility(
                                    visible = isChartLocatorExpanded.value,
                                    enter = expandHorizontally(animationSpec = spring(stiffness = Spring.StiffnessLow)),
                                    exit = shrinkHorizontally(animationSpec = spring(stiffness = Spring.StiffnessLow)),
                                ) {
                                    // The handle is a solid bar locatorHeight tall and half as
                                    // wide, drawn in the full-opacity brand colour rather than the
                                    // faint fills used by the pill.
                                    Box(
                                        modifier = Modifier.height(locatorHeight)
                                            .width(locatorHeight / 2)
                                            .background(color = colorResource(R.color.melroRioBlueColor))
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                // Data has loaded but the reload counter is still 0.
                UbiLoadingPlaceHolderView()
            }
        } else {
            // No chart data yet.
            UbiLoadingPlaceHolderView()
        }
        // This sits after the whole if/else, so it is composed in all three branches, after
        // whichever content was shown. It reads the current options state value, so it recomposes
        // when that state changes.
        UbiChartViewOptionsProviderModifier(chartViewOptionsProviderState.value)
    }
}
