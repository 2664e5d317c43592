/*
 * Shows a channel's field charts in a Compose screen backed by file-level state flows, so chart
 * data, rules, period and options outlive recomposition and are shared by every instance of the
 * screen. On entering composition the screen installs an options menu item and loads on the IO
 * dispatcher through reload, which fills the shared state and then bumps reloadCounter.
 * onClickChartViewOptions writes the chosen period and misc into that same state before reloading.
 * The top bar builds a title from the request range and, when toggled open, pickers that jump to a
 * date or a field. getCrossHairRelated, segments and contentWidthFactor turn the request range
 * into grid counts, a content width multiplier and the feed under the locator.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.label
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.visibleFields
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFieldPack
import com.melrorio.android.iotconsole.extensions.startOfDay
import com.melrorio.android.iotconsole.extensions.ubiFormat
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.channel_view.menuItems
import com.melrorio.android.iotconsole.views.pages.channel_view.menu.UbiChannelPageMenuItem
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.AnchorDate
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.ChartData
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.Item
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.UbiHorizontalWheelPicker
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.canvas.UbiChartCanvasPainter
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.line_chart.CrossHairRelated
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options.UbiChartViewOptionsProviderState
import java.time.temporal.ChronoUnit
import java.util.Date
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the options panel state at file level; the screen collects it and hands its current value
 * to onClickChartViewOptions, which calls open on it.
 */
private val _ubiChartViewOptionsProviderState =
    MutableStateFlow(UbiChartViewOptionsProviderState())
private val ubiChartViewOptionsProviderState =
    _ubiChartViewOptionsProviderState.asStateFlow()

/**
 * Shared holder of chart data, rules, period and misc. Code here only reads the flow's current
 * value and mutates the states inside it, never assigning a new holder, so every screen instance
 * works on the same one.
 */
private val _ubiChannelChartsViewV2State = MutableStateFlow(UbiChannelChartsViewV2State())

private val ubiChannelChartsViewV2State =
    _ubiChannelChartsViewV2State.asStateFlow()

/**
 * Renders the charts tab: the top bar carries the range title and an optional quick-navigation
 * area, and the body is a pull-to-refresh box that calls onReloadChannel around the chart list.
 * The initial load is keyed on Unit, so it runs on each entry into composition, not when the
 * channel argument changes.
 */
@Composable
fun UbiChannelChartsViewV2(
    modifier: Modifier = Modifier,
    channel: UbiChannel,
    onReloadChannel: suspend (Context) -> Unit
) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val scaffoldState = rememberScaffoldState()
    val coroutineScope = rememberCoroutineScope()

    val chartViewOptionsProviderState = ubiChartViewOptionsProviderState.collectAsState()
    val chartsState = ubiChannelChartsViewV2State.collectAsState()
    // Reading chartData by delegation subscribes this composable to that inner state, which is
    // what recomposes it after a load, since the outer flow's value is never replaced here.
    val chartData by chartsState.value.chartData
    val channelRules by chartsState.value.rules
    val displayFields = channel.visibleFields
    // Stays AnchorDate.empty until the date picker selects a day; the chart list receives it.
    val currentSelectedDate = remember { mutableStateOf(AnchorDate.empty) }
    val quickNavigationBarVisible = remember { mutableStateOf(false) }

    val isChartLocatorExpanded = remember { mutableStateOf(false) }
    // Locator position, starting with x at 1f; while the locator is expanded it becomes the
    // crosshair aim.
    val locatorCursor = remember { mutableStateOf(Offset(1f, 0f)) }

    // Passed to the chart list and read by searchForCrossHair, which multiplies the request span
    // by its x to get the scrolled time.
    val scrollOffset = remember { mutableStateOf(Offset(0f, 0f)) }

    val crossHair =
        remember { mutableStateOf<UbiChartCanvasPainter.CrossHair>(UbiChartCanvasPainter.CrossHair.None) }

    // Re-derives the crosshair whenever the locator opens, closes or moves: Aim at the cursor
    // while expanded, None otherwise, so getCrossHairRelated yields None whenever the locator is
    // closed.
    LaunchedEffect(isChartLocatorExpanded.value, locatorCursor.value) {
        crossHair.value = if (isChartLocatorExpanded.value == true) {
            UbiChartCanvasPainter.CrossHair.Aim(locatorCursor.value)
        } else {
            UbiChartCanvasPainter.CrossHair.None
        }
    }

    // Installs exactly one menu item, replacing any list already in menuItems, then loads with the
    // loading dialog shown.
    LaunchedEffect(Unit) {
        menuItems.value = listOf(
            UbiChannelPageMenuItem(
                "chart-options",
                R.string.UbiChartView_Options,
                R.drawable.gearshape_fill
            ) {
                // The click handler is not a coroutine, so it launches on the composition scope,
                // which is cancelled once the screen leaves.
                coroutineScope.launch {
                    onClickChartViewOptions(
                        context,
                        channel,
                        chartViewOptionsProviderState.value
                    )
                }
            }
        )
        // reload already swallows cancellation inside; this catch covers cancellation thrown at
        // the withContext boundary when the screen leaves.
        try {
            withContext(Dispatchers.IO) {
                reload(context, channel)
            }
        } catch (e: CancellationException) {
            // the view left the composition while loading
        }
    }

    // Leaving the tab resets the shared reload counter, so the next entry shows the loading
    // placeholder instead of the previous channel's charts until its own load completes.
    DisposableEffect(Unit) {
        onDisposeReload(this)
    }

    Scaffold(scaffoldState = scaffoldState,
        topBar = {
            chartData?.let { chartData ->
                Column {
                    // The pickers show only while the bar is toggled open, and only once chart
                    // data exists, because the whole top bar is skipped while chartData is null.
                    if (quickNavigationBarVisible.value) {
                        BuildDatesPicker(
                            currentSelectedDate,
                            context,
                            chartData,
                        )
                        BuildFieldsPicker(
                            fields = displayFields,
                            listState = listState
                        )
                    }
                    TitleView()

                    // Tapping anywhere on this row flips the quick-navigation bar; the chevron
                    // points up while it is open and down while closed.
                    Row(
                        modifier = Modifier
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                            .clickable {
                                quickNavigationBarVisible.value =
                                    !quickNavigationBarVisible.value
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Two equally weighted dividers flank the chevron, which keeps it centred
                        // in the row.
                        QuickNavigationBarDivider(
                            Modifier.weight(1f)
                        )
                        Box(
                            contentAlignment = Alignment.Center
                        ) {
                            Column {
                                val iconResId =
                                    if (quickNavigationBarVisible.value == true) R.drawable.chevron_compact_up else R.drawable.chevron_compact_down
                                Icon(
                                    painter = painterResource(iconResId),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }
                        QuickNavigationBarDivider(
                            Modifier.weight(1f)
                        )
                    }
                }
            }
        }) { innerPadding ->
        PageHelper.BuildPullRefreshBox(
            modifier
                .fillMaxSize()
                .padding(innerPadding), onRefresh = onReloadChannel
        ) {
            // The chart list with the locator over it, and the options panel that the menu item
            // opens.
            UbiChannelChartsLambda(
                chartsState.value.chartData,
                listState,
                displayFields,
                scrollOffset,
                chartsState.value.rules,
                chartsState,
                currentSelectedDate,
                crossHair,
                isChartLocatorExpanded,
                locatorCursor,
                chartViewOptionsProviderState
            )()
        }
    }
}

/**
 * Returns the feed whose time lies closest to the aimed time, or null when the pack has no feeds;
 * ties go to the first feed in list order. Only Aim may be passed, since the cast below fails on
 * None, which is why getCrossHairRelated filters None first.
 */
private fun searchForCrossHair(
    scrollOffset: MutableState<Offset>,
    crossHair: UbiChartCanvasPainter.CrossHair,
    requestBegin: Date,
    requestEnd: Date,
    weight: Double = 1.0,
    pack: UbiChannelFeedsFieldPack
): CrossHairRelated? {
    val position = (crossHair as UbiChartCanvasPainter.CrossHair.Aim).position
    val chartMills = requestEnd.time - requestBegin.time
    val scrolledMills = chartMills * scrollOffset.value.x
    val aimedMills = (position.x * (chartMills / weight))
    // Target is begin + span × scroll.x + aim.x × span / weight. Example: span 14 days, weight 7,
    // scroll 0.5 and aim 0.25 give 7 days + 0.25 × 2 days = 7.5 days after begin.
    val targetMills = requestBegin.time.toDouble() + scrolledMills + aimedMills
    val nearestFeed = pack.fieldFeeds.minByOrNull {
        abs(it.createdAt.time.toDouble() - targetMills)
    }
    if (nearestFeed == null) {
        return null
    }
    return CrossHairRelated.SingleFeed(nearestFeed)
}

/**
 * Returns None when the crosshair is off, when either end of the request range is missing, or when
 * the field has no pack; otherwise the nearest feed, with contentWidthFactor as the weight so that
 * an aim x of 1 covers span divided by that factor.
 */
internal fun getCrossHairRelated(
    scrollOffset: MutableState<Offset>,
    fieldName: String,
    chartData: ChartData,
    crossHair: UbiChartCanvasPainter.CrossHair
): CrossHairRelated {
    if (crossHair is UbiChartCanvasPainter.CrossHair.None) {
        return CrossHairRelated.None
    }
    val requestBegin = chartData.feeds.requestBegin
    val requestEnd = chartData.feeds.requestEnd
    val pack = chartData.feeds.data[fieldName]
    if (requestBegin != null && requestEnd != null && pack != null) {
        val weight = contentWidthFactor(chartData)
        return searchForCrossHair(
            scrollOffset,
            crossHair,
            requestBegin,
            requestEnd,
            weight,
            pack
        ) ?: CrossHairRelated.None
    } else {
        return CrossHairRelated.None
    }
}

/**
 * Reads the shared flow itself rather than taking data as a parameter. The title is both range
 * ends formatted in the channel timezone, then the timezone value, and stays empty until data with
 * both ends exists.
 */
@Composable
fun TitleView() {
    val chartData = _ubiChannelChartsViewV2State.collectAsState().value.chartData
    var title = ""
    chartData.value?.let {
        val timezone = it.timezone
        val timezoneValue = timezone.value
        it.feeds.requestBegin?.let { requestBegin ->
            it.feeds.requestEnd?.let { requestEnd ->
                title =
                    "${requestBegin.ubiFormat(true, timezone.toTimeZone())} - ${requestEnd.ubiFormat(true, timezone.toTimeZone())} $timezoneValue"
            }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Offers the fields by label with their list index as value; selecting one scrolls the chart list
 * to the item at that index, so the list order must match the field order.
 */
@Composable
fun BuildFieldsPicker(
    fields: List<UbiChannelField>,
    listState: LazyListState
) {
    val coroutineScope = rememberCoroutineScope()
    UbiHorizontalWheelPicker(
        items = fields.mapIndexed { index, field ->
            Item(label = field.label, value = index)
        },
        onSelect = {
            coroutineScope.launch {
                listState.scrollToItem(it.value as Int)
            }
        })
}

/**
 * One entry per date in chartData, each cut to the start of its day in the channel timezone;
 * selecting stores that AnchorDate in currentSelectedDate for the chart list.
 */
@Composable
private fun BuildDatesPicker(
    currentSelectedDate: MutableState<AnchorDate>,
    context: Context,
    chartData: ChartData
) {
    UbiHorizontalWheelPicker(
        items = chartData.dates.map { date ->
            val timezone = chartData.timezone.toTimeZone()
            val value = AnchorDate(date.startOfDay(timezone), timezone)
            Item(
                label = value.label(context), value = value
            )
        },
        onSelect = {
            currentSelectedDate.value = it.value as AnchorDate
        })
}

@Composable
fun QuickNavigationBarDivider(modifier: Modifier) {
    // Two dividers, each followed by a 1dp translucent red box, drawn on either side of the
    // chevron.
    Column(modifier) {
        Divider()
        Box(
            modifier = Modifier
                .height(1.dp)
                .background(Color.Red.copy(alpha = 0.3f))
        )
        Divider()
        Box(
            modifier = Modifier
                .height(1.dp)
                .background(Color.Red.copy(alpha = 0.3f))
        )
    }
}

/* ----- Scaling & Fields ----- */

fun getBoundary(field: UbiChannelField): UbiChartCanvasPainter.Boundary {
    // Upper and lower limits come from vpref and are both null when the field has none.
    val fieldProperties = field.vpref
    return UbiChartCanvasPainter.Boundary(
        fieldProperties?.upperBoundary,
        fieldProperties?.lowerBoundary
    )
}

/**
 * Whole 24-hour units between the dates, order ignored, never below 1: equal dates or a gap under
 * a day count as one day.
 */
private fun days(requestBegin: Date, requestEnd: Date): Int {
    val daysDiff = abs(
        ChronoUnit.DAYS.between(
            requestBegin.toInstant(),
            requestEnd.toInstant()
        ).toInt()
    )
    return max(daysDiff, 1)
}

/**
 * Grid segment counts as an Offset: x is 4 for a one-day range and three per day otherwise, y is
 * always 5, and both are 1 when a range end is missing. Example: a 3-day range gives (9, 5).
 */
internal fun segments(chartData: ChartData): Offset {
    val requestBegin = chartData.feeds.requestBegin
    val requestEnd = chartData.feeds.requestEnd
    if (requestBegin != null && requestEnd != null) {
        val segments = days(requestBegin, requestEnd)
        val limitedSegments = if (segments == 1) {
            4
        } else {
            segments * 3
        }
        return Offset(limitedSegments.toFloat(), 5f)
    }
    return Offset(1f, 1f)
}

/**
 * Width multiplier for chart content: one per day up to seven, then only the 0.8 power of the
 * extra days is added, so long ranges widen less. Example: 39 days gives 7 + 32^0.8 = 7 + 16 = 23.
 * A missing range end gives 1.
 */
internal fun contentWidthFactor(chartData: ChartData): Double {
    val requestBegin = chartData.feeds.requestBegin
    val requestEnd = chartData.feeds.requestEnd
    val factor: Double
    if (requestBegin != null && requestEnd != null) {
        val days = (days(requestBegin, requestEnd))
        factor = if (days <= 7) {
            days.toDouble()
        } else {
            7 + ((days - 7).toDouble().pow(0.8))
        }
    } else {
        factor = 1.0
    }
    return factor
}

/**
 * Same loading as reload, without the loading dialog or the delay. Channels with sharedAccessMark
 * load chart data only; others load rules after the data, and a failure in the data load skips the
 * rules.
 */
suspend fun reloadWithoutLoading(context: Context, channel: UbiChannel) {
    try {
        if (channel.sharedAccessMark) {
            _ubiChannelChartsViewV2State.value.loadChartViewData(context, channel)
        } else {
            _ubiChannelChartsViewV2State.value.loadChartViewData(context, channel)
            _ubiChannelChartsViewV2State.value.loadRules(context, channel)
        }
        // Raised only after every load for this channel finished without throwing.
        reloadCounter.value = reloadCounter.value + 1
    } catch (e: CancellationException) {
        // cancelled while loading; nothing to report
    } catch (e: Exception) {
        // Any failure other than cancellation goes to the error dialog and leaves the counter
        // unchanged.
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}

/**
 * Shows the loading dialog, waits half a second, then loads exactly like reloadWithoutLoading.
 */
suspend fun reload(context: Context, channel: UbiChannel) {
    try {
        UbiApp.singleton.dialogEventDispatcher.showLoading()

        try {
            delay(500)
            if (channel.sharedAccessMark) {
                _ubiChannelChartsViewV2State.value.loadChartViewData(context, channel)
            } else {
                _ubiChannelChartsViewV2State.value.loadChartViewData(context, channel)
                _ubiChannelChartsViewV2State.value.loadRules(context, channel)
            }
            reloadCounter.value = reloadCounter.value + 1
        } finally {
            // The inner finally hides the dialog on success, failure and cancellation alike, and
            // runs before the outer catch, so the dialog is gone before any error is shown.
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
        }
    } catch (e: CancellationException) {
        // cancelled while loading; nothing to report
    } catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}

/**
 * Opens the options panel seeded with the current period and misc and suspends until it returns.
 * Only a Submit result is applied; any other result becomes UserCancelled, which the outer catch
 * drops silently while every other exception is shown as an error.
 */
suspend fun onClickChartViewOptions(
    context: Context,
    channel: UbiChannel,
    chartViewOptionsProviderState: UbiChartViewOptionsProviderState
) {
    try {
        val period = _ubiChannelChartsViewV2State.value.period.value
        val misc = _ubiChannelChartsViewV2State.value.misc.value
        val result =
            chartViewOptionsProviderState.open(channel, period, misc)
        if (result !is UbiChartViewOptionsProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }
        // Period and misc are stored before the reload starts, so it runs with the new choice in
        // place.
        _ubiChannelChartsViewV2State.value.period.value = result.period
        _ubiChannelChartsViewV2State.value.misc.value = result.misc
        try {
            withContext(Dispatchers.IO) {
                reload(context, channel)
            }
        } catch (e: CancellationException) {
            // cancelled while reloading; nothing to report
        }
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}

/**
 * File-wide count of successful loads, raised by reload and reloadWithoutLoading; as Compose
 * state, composables that read it recompose when it changes.
 */
internal val reloadCounter = mutableStateOf(0)
