/*
 * Shows one chart per visible channel field over a requested period, with a top bar holding the
 * period title and a foldable quick-navigation area of date and field wheel pickers. The chart
 * data, rules, period and other options live in module-level state flows that outlive the
 * composable; the load functions write into them and then bump a reload counter, and the content
 * is keyed on that counter so it rebuilds. The horizontal scroll position, a date picked in the
 * wheel, and the locator all feed one scroll offset, expressed as a fraction of the canvas width.
 * The helpers at the end turn that offset and a cursor position into a timestamp for the
 * crosshair, and size the charts by the number of days requested.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.computedLabel
import com.melrorio.android.iotconsole.entities.channel.field.hasUnit
import com.melrorio.android.iotconsole.entities.channel.field.icon
import com.melrorio.android.iotconsole.entities.channel.field.label
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.visibleFields
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeeds
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFieldPack
import com.melrorio.android.iotconsole.extensions.datesBetween
import com.melrorio.android.iotconsole.extensions.startOfDay
import com.melrorio.android.iotconsole.extensions.ubiFormat
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.channel_view.menuItems
import com.melrorio.android.iotconsole.views.pages.channel_view.menu.UbiChannelPageMenuItem
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.AnchorDate
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.ChartData
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.Item
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.UbiHorizontalWheelPicker
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.canvas.UbiChartCanvasPainter
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.line_chart.CrossHairRelated
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options.UbiChartViewOptionsProviderState
import java.time.temporal.ChronoUnit
import java.util.Date
import kotlin.math.abs
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Module-level, so every instance of the screen shares it and its value survives leaving the
 * screen; the composable only reads it through the read-only view below.
 */
private val _ubiChartViewOptionsProviderState = MutableStateFlow(UbiChartViewOptionsProviderState())
private val ubiChartViewOptionsProviderState = _ubiChartViewOptionsProviderState.asStateFlow()

/**
 * Shared view state with chart data, rules, period and misc. The functions below change it through
 * the properties of its current value (loadChartViewData, period.value, chartData.value) rather
 * than by assigning a new value to the flow.
 */
private val _ubiChannelChartsViewV3State = MutableStateFlow(UbiChannelChartsViewV3State())
private val ubiChannelChartsViewV3State = _ubiChannelChartsViewV3State.asStateFlow()

@Composable
fun UbiChannelChartsViewV3(
    modifier: Modifier = Modifier,
    channel: UbiChannel,
    onReloadChannel: suspend  (Context) -> Unit,
) {
    // Fixed offset passed unchanged to the content; nothing in this file changes it.
    val spacing = Offset(130f, 70f)

    // Starting width used to convert between scroll pixels and the fractional scroll offset
    // (pixels divided by width, and fraction times width). It is passed to the content as a
    // MutableState.
    val canvasWidth = remember { mutableStateOf(300f) }
    val canvasWidthY = remember { mutableStateOf(300f) }

    val context = LocalContext.current

    val listState = rememberLazyListState()

    val scaffoldState = rememberScaffoldState()

    val coroutineScope = rememberCoroutineScope()

    val scrollState = rememberScrollState()

    val chartViewOptionsProviderState = ubiChartViewOptionsProviderState.collectAsState()

    val viewState = ubiChannelChartsViewV3State.collectAsState()
    // chartData is a holder whose .value is null until the first load and is set back to null on
    // dispose.
    val chartData = viewState.value.chartData
    val rules = viewState.value.rules
    val fields = channel.visibleFields

    // AnchorDate.empty is expected to carry no date, so the anchor effect returns early until a
    // date is picked in the wheel.
    val anchorDate = remember { mutableStateOf(AnchorDate.empty) }

    val quickNavigationBarVisible = remember { mutableStateOf(false) }

    val isChartLocatorExpanded = remember { mutableStateOf(false) }
    // Fractional cursor position that getCrossHairRelated turns into a timestamp; its x is
    // multiplied by the period length divided by contentWidthFactor.
    val locatorCursor = remember { mutableStateOf(Offset(1f, 0f)) }

    val scrollOffset = remember { mutableStateOf(Offset(0f, 0f)) }

    val crossHair = remember { mutableStateOf<UbiChartCanvasPainter.CrossHair>(UbiChartCanvasPainter.CrossHair.None) }

    // Each increment rebuilds the chart content, because the content is keyed on this value.
    val reloadCounter = remember { mutableStateOf(0) }

    // Also runs on first composition with the locator collapsed, so the crosshair starts as None
    // and the counter goes from 0 to 1.
    LaunchedEffect(isChartLocatorExpanded.value) {
        crossHair.value = if(isChartLocatorExpanded.value) {
            UbiChartCanvasPainter.CrossHair.Aim
        } else {
            UbiChartCanvasPainter.CrossHair.None
        }

        //Bumping the counter makes the charts reload
        reloadCounter.value += 1
    }

    // Keeps scrollOffset in step with manual scrolling. The 50 ms debounce with collectLatest
    // drops intermediate positions while a fling is in progress.
    LaunchedEffect(scrollState) {
        // Starts at -1 so the very first value, usually 0, still gets written.
        var lastScrollValue = -1
        snapshotFlow {
            scrollState.value
        }
            .debounce(50)
            .collectLatest { value ->
                if(value != lastScrollValue) {
                    lastScrollValue = value
                    // Int divided by Float gives a fractional offset; for example, 600 px of
                    // scroll with a 300 px canvas width gives x = 2.0.
                    scrollOffset.value = Offset(value / canvasWidth.value, 0f)
                }
            }
    }

    // Runs whenever a date is picked. It returns without moving if there is no data, either
    // request bound is missing, or the anchor has no date.
    LaunchedEffect(anchorDate.value) {
        val requestBegin = chartData.value?.feeds?.requestBegin ?: return@LaunchedEffect
        val requestEnd = chartData.value?.feeds?.requestEnd ?: return@LaunchedEffect
        val anchor = anchorDate.value.date ?: return@LaunchedEffect

        //Update offset
        val offset = requestBegin.datesBetween(requestBegin, anchor).size
        scrollOffset.value = if(offset != 1) {
            // Fraction of the content before the anchor day. For example, a count of 3 with 7
            // dates gives 2/7, about 0.2857, and with a 300 px width the view scrolls to 85 px.
            val contentWidthFactor = (offset - 1).toFloat() / (chartData.value!!.dates.size)
            Offset(
                x = contentWidthFactor,
                y = 0f,
            )
        } else {
            Offset(0f, 0f)
        }

        //Animate scroll offset
        if(scrollOffset.value.x != 0f) {
            // Converts the fraction back to pixels and truncates it; the scroll listener above
            // will then recompute scrollOffset from the new position.
            scrollState.animateScrollTo((canvasWidth.value * scrollOffset.value.x).toInt())
        } else {
            scrollState.animateScrollTo(0)
        }
    }

    // Runs once each time the screen enters composition. It installs the options menu item and
    // then loads data on the IO dispatcher, without showing the loading dialog.
    LaunchedEffect(Unit) {
        // Replaces the shared page menu with this single entry. Its action launches the options
        // flow in this composable's scope.
        menuItems.value = listOf(
            UbiChannelPageMenuItem(
                key = "chart-options",
                label = R.string.UbiChartView_Options,
                icon = R.drawable.gearshape_fill,
                action = {
                    launchChartViewOptionsClick(
                        coroutineScope,
                        context,
                        channel,
                        chartViewOptionsProviderState,
                        scrollState,
                        reloadCounter
                    )
                }
            )
        )

        // On the JVM, coroutine cancellation is a java.util.concurrent.CancellationException, so
        // leaving the screen during the first load ends it silently.
        try {
            withContext(Dispatchers.IO) {
                reloadChartWithoutLoading(reloadCounter, context, channel)
            }
        } catch (ignored: CancellationException) {}
    }


    // The shared state flow outlives this composable. Clearing chartData here means the next visit
    // starts without stale data, and its top bar stays hidden until a load finishes.
    DisposableEffect(key1 = Unit) {
        onDispose {
            viewState.value.chartData.value = null
            reloadCounter.value = 0
        }
    }

    // The top bar is built only after chart data exists. Because TitleView and the pickers read
    // that data, none of them appear while it is null.
    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            if(chartData.value != null) {
                Column() {
                    // Expanded section: a wheel of request dates that sets anchorDate when one is
                    // picked, followed by a wheel of fields that scrolls the chart list.
                    if(quickNavigationBarVisible.value) {
                        UbiHorizontalWheelPicker(
                            items = chartData.value!!.dates.map {
                                // Each date is moved to the start of its day in the channel's
                                // timezone, so the labels and the anchor effect work on whole
                                // days.
                                val timeZone = chartData.value!!.timezone.toTimeZone()
                                AnchorDate(
                                    date = it.startOfDay(timeZone),
                                    timezone = timeZone
                                ).let { anchor ->
                                    Item(
                                        value = anchor,
                                        label = anchor.label(context)
                                    )
                                }
                            },
                            onSelect = anchorDateSelected(anchorDate)
                        )

                        BuildFieldsPicker(
                            fields = fields,
                            listState = listState,
                        )
                    }

                    // TitleView collects the shared state flow itself instead of receiving
                    // chartData.
                    TitleView()

                    //Quick navigator control bar TabBar.
                    Row(
                        modifier = Modifier
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                            .clickable {
                                // The whole bar row toggles the quick navigation section, and the
                                // chevron below points up while it is open.
                                quickNavigationBarVisible.value = !quickNavigationBarVisible.value
                            },
                        verticalAlignment = Alignment.CenterVertically
                    )
                    {
                        QuickNavigationBarDivider(
                            modifier = Modifier.weight(1f)
                        )

                        Box(
                            contentAlignment = Alignment.Center
                        ) {
                            Column {
                                Icon(
                                    painter = painterResource(
                                        if(quickNavigationBarVisible.value) {
                                            R.drawable.chevron_compact_up
                                        } else {
                                            R.drawable.chevron_compact_down
                                        }
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }

                        QuickNavigationBarDivider(
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        },
        content = { innerPaddings ->
            PageHelper.BuildPullRefreshBox(
                modifier = modifier
                    .fillMaxSize()
                    .padding(innerPaddings),
                onRefresh = onReloadChannel,
            ) {
                //Keyed on the counter so that a reload rebuilds the charts
                key(reloadCounter.value) {
                    // Each field's chart under its title row, the locator over the list, and the
                    // options panel that the menu item opens.
                    UbiChannelChartsViewV3ContentLambda(
                        chartData,
                        reloadCounter,
                        listState,
                        fields,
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
                        isChartLocatorExpanded,
                        chartViewOptionsProviderState,
                    )()
                }
            }
        },
    )
}

//Reloads the chart data and rules while showing the loading dialog
suspend fun reload(
    scrollState: ScrollState,
    reloadCounter: MutableState<Int>,
    context: Context,
    channel: UbiChannel,
) {
    // Shows the loading dialog and waits 500 ms before loading. The inner finally hides the dialog
    // on success, failure and cancellation alike, and it runs before the outer catch shows any
    // error.
    try {
        UbiApp.singleton.dialogEventDispatcher.showLoading()
        try {
            delay(500)
            // Chart data is loaded in both branches; the flag only decides whether rules are
            // loaded as well.
            if(channel.sharedAccessMark) {
                _ubiChannelChartsViewV3State.value.loadChartViewData(context, channel)
            } else {
                _ubiChannelChartsViewV3State.value.loadChartViewData(context, channel)
                _ubiChannelChartsViewV3State.value.loadRules(context, channel)
            }
            // Resets the horizontal position to the start before the counter bump rebuilds the
            // content with the new data.
            scrollState.animateScrollTo(0)
            reloadCounter.value += 1
        } finally {
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
        }
    } catch (ignored: CancellationException) {
    } catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}

suspend fun onClickChartViewOptions(
    scrollState: ScrollState,
    reloadCounter: MutableState<Int>,
    context: Context,
    channel: UbiChannel,
    optionsProviderState: UbiChartViewOptionsProviderState,
) {
    // Opens the options with the current period and misc. Any result other than Submit is turned
    // into UserCancelled, which the outer catch swallows without showing an error.
    try {
        val period = _ubiChannelChartsViewV3State.value.period.value
        val misc = _ubiChannelChartsViewV3State.value.misc.value
        val result = optionsProviderState.open(channel, period, misc)
        if(result !is UbiChartViewOptionsProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }
        // The new period and misc are stored before reload runs, so the load that follows uses
        // them.
        _ubiChannelChartsViewV3State.value.period.value = result.period
        _ubiChannelChartsViewV3State.value.misc.value = result.misc
        try {
            // reload catches its own exceptions and reports them. Only cancellation is caught
            // here, which ends the reload silently.
            withContext(Dispatchers.IO) {
                reload(scrollState, reloadCounter, context, channel)
            }
        } catch (ignored: CancellationException) {}
    } catch (e: Exception) {
        if(e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}

/**
 * Same loading as reload but without the loading dialog, the 500 ms delay or the scroll reset;
 * errors other than cancellation are still shown.
 */
suspend fun reloadWithoutLoading(
    reloadCounter: MutableState<Int>,
    context: Context,
    channel: UbiChannel,
) {
    try {
        if(channel.sharedAccessMark) {
            _ubiChannelChartsViewV3State.value.loadChartViewData(context, channel)
        } else {
            _ubiChannelChartsViewV3State.value.loadChartViewData(context, channel)
            _ubiChannelChartsViewV3State.value.loadRules(context, channel)
        }
        reloadCounter.value += 1
    } catch (ignored: CancellationException) {
    } catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}

@Composable
fun FeaturesView(
    modifier: Modifier,
    feeds: UbiChannelFeeds,
    chartData: ChartData,
    boundary: UbiChartCanvasPainter.Boundary
) {
    // Shows up to three help badges in a row: one when the feeds are truncated, one when the chart
    // uses summary data, and one when the boundary is not equal to Boundary.Auto.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    )
    {
        if(feeds.isTruncated()) {
            UbiHelpButton(
                icon = painterResource(R.drawable.square_resize_down),
                iconColor = colorResource(R.color.melroRioAccentColor),
                title = stringResource(R.string.UbiChartView_Truncated),
                content = HelpButtonContent.Text(
                    text = stringResource(R.string.UbiChartView_Truncated_Description),
                ),
                size = 25.dp
            )
        }

        if(chartData.useSummary) {
            UbiHelpButton(
                icon = painterResource(R.drawable.sum),
                iconColor = colorResource(R.color.melroRioBlueColor),
                title = stringResource(R.string.UbiChartView_UseSummary),
                content = HelpButtonContent.Text(
                    text = stringResource(R.string.UbiChartView_UseSummary_Description),
                ),
                size = 25.dp
            )
        }

        if(boundary != UbiChartCanvasPainter.Boundary.Auto) {
            UbiHelpButton(
                icon = painterResource(R.drawable.arrow_up_and_down_square),
                iconColor = colorResource(R.color.melroRioBlueColor),
                title = stringResource(R.string.UbiChartView_CustomBoundary),
                content = HelpButtonContent.Text(
                    text = stringResource(R.string.UbiChartView_CustomBoundary_Description),
                ),
                size = 25.dp
            )
        }
    }
}

@Composable
fun ChartTitleView(
    field: UbiChannelField,
    feeds: UbiChannelFeeds,
    chartData: ChartData,
    boundary: UbiChartCanvasPainter.Boundary,
) {
    // The unit label is added in parentheses directly after the label with no space, so
    // "Temperature" with unit "C" reads "Temperature(C)".
    val text = if(field.hasUnit) {
        field.computedLabel + "(${field.unit.label})"
    } else {
        field.computedLabel
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The row holds the field icon in a fixed box, the centered title (at most three lines,
        // ellipsized) taking the remaining width, and then the feature badges.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            //Icon
            Box(modifier = Modifier.size(32.dp, 16.dp).padding(start = 16.dp), contentAlignment = Alignment.Center) {
                Icon(
                    painter = painterResource(field.icon),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
            }

            //Text
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = TextStyle(
                    fontSize = 14.sp,
                )
            )

            FeaturesView(
                modifier = Modifier.padding(horizontal = 16.dp),
                feeds,
                chartData,
                boundary,
            )
        }
    }
}

@Composable
fun BuildFieldsPicker(
    fields: List<UbiChannelField>,
    listState: LazyListState,
) {
    // This composable's own scope runs the list scroll, so a scroll still in progress is cancelled
    // if the picker leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Each item's value is the field's position in fields, and that index is what
    // scrollFieldsPickerToItem receives.
    UbiHorizontalWheelPicker(
        items = fields.mapIndexed { index, field ->
            Item(
                value = index,
                label = field.label
            )
        },
        onSelect = {
            coroutineScope.launch {
                scrollFieldsPickerToItem(it, listState)
            }
        }
    )
}

@Composable
fun TitleView() {
    // Text is empty when there is no data or when either request bound is missing. Otherwise both
    // bounds are formatted in the channel timezone, joined by " - ", and followed by the
    // timezone's value.
    val viewState = _ubiChannelChartsViewV3State.collectAsState()
    val data = viewState.value.chartData.value
    val text = if(data != null) {
        val timezone = data.timezone
        val timezoneLabel = timezone.value
        val requestBegin = data.feeds.requestBegin
        val requestEnd = data.feeds.requestEnd

        if(requestBegin != null && requestEnd != null) {
            requestBegin.ubiFormat(true, timezone.toTimeZone()) + " - " + requestEnd.ubiFormat(true, timezone.toTimeZone()) + " " + timezoneLabel
        } else {
            ""
        }
    } else {
        ""
    }

    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            fontSize =  11.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun QuickNavigationBarDivider(
    modifier: Modifier
) {
    // Two dividers, each followed by a 1 dp translucent red box, fill whatever width the caller's
    // weight gives.
    Column(modifier = modifier) {
        Divider()
        Box(modifier = Modifier
            .height(1.dp)
            .background(Color.Red.copy(alpha = 0.3f)))
        Divider()
        Box(modifier = Modifier
            .height(1.dp)
            .background(Color.Red.copy(alpha = 0.3f)))
    }
}

//==================================================================================================
//Helpers

private fun searchForCrossHair(
    scrollOffset: Offset,
    requestBegin: Date,
    requestEnd: Date,
    contentWidthFactor: Double = 1.0,
    fieldPack: UbiChannelFeedsFieldPack,
    position: Offset
): CrossHairRelated? {
    // Maps a fractional position to a timestamp: the start of the period, plus the duration times
    // the scroll fraction, plus the cursor x times the duration divided by contentWidthFactor. For
    // example, with begin 0, duration 1000 ms, scroll 0.2, cursor 0.5 and factor 2, the result is
    // 0 + 200 + 250 = 450.
    val feedsDuration = requestEnd.time - requestBegin.time
    val createdAt = requestBegin.time + (feedsDuration.toDouble() * scrollOffset.x) + position.x * (feedsDuration / contentWidthFactor)

    // Picks the feed whose createdAt is nearest that timestamp, taking the first one on a tie. An
    // empty feed list gives null, which the caller turns into None.
    val feed = fieldPack.fieldFeeds.minByOrNull {
        abs(it.createdAt.time - createdAt)
    }

    return if(feed == null) {
        null
    } else {
        CrossHairRelated.SingleFeed(feed)
    }
}


internal fun getCrossHairRelated(
    key: String,
    scrollOffset: Offset,
    chartData: ChartData,
    crossHair: UbiChartCanvasPainter.CrossHair,
    locatorCursor: Offset,
): CrossHairRelated {
    // With the crosshair off, no search is done at all.
    if(crossHair is UbiChartCanvasPainter.CrossHair.None) {
        return CrossHairRelated.None
    }

    val feeds = chartData.feeds
    val requestBegin = chartData.feeds.requestBegin
    val requestEnd = chartData.feeds.requestEnd
    val fieldPack = feeds.data[key]

    // A missing request bound, or no feed pack for this field key, also gives None instead of a
    // search.
    return if(requestBegin == null || requestEnd == null || fieldPack == null) {
        CrossHairRelated.None
    } else {
        searchForCrossHair(
            scrollOffset = scrollOffset,
            requestBegin = requestBegin,
            requestEnd = requestEnd,
            contentWidthFactor = contentWidthFactor(chartData),
            fieldPack = fieldPack,
            position = locatorCursor,
        ) ?: CrossHairRelated.None
    }
}

fun getBoundary(field: UbiChannelField): UbiChartCanvasPainter.Boundary {
    // A null vpref gives a boundary with both values null.
    return UbiChartCanvasPainter.Boundary(field.vpref?.upperBoundary, field.vpref?.lowerBoundary)
}

fun segments(
    chartData: ChartData,
): Offset {
    // Without both request bounds, the segment counts fall back to 1 by 1.
    val requestBegin = chartData.feeds.requestBegin ?: return Offset(1f, 1f)
    val requestEnd = chartData.feeds.requestEnd ?: return Offset(1f, 1f)

    // Counts whole 24-hour periods between the bounds. abs accepts reversed bounds, and the
    // minimum of 1 covers ranges shorter than a day.
    val days = maxOf(
        abs(
            ChronoUnit.DAYS.between(
                requestBegin.toInstant(),
                requestEnd.toInstant(),
            ).toInt()
        ),
        1,
    )

    // A single day gets 4 horizontal segments; longer ranges get 3 per day, so 2 days give 6 and
    // 10 days give 30. The vertical count is always 5.
    return Offset(
        x = if(days == 1) 4f else (days * 3).toFloat(),
        y = 5f,
    )
}

fun contentWidthFactor(
    chartData: ChartData,
): Double {
    // Without both request bounds the factor is 1.0, meaning the content is one canvas width wide.
    val requestBegin = chartData.feeds.requestBegin
    val requestEnd = chartData.feeds.requestEnd
    if(requestBegin == null || requestEnd == null) return 1.0

    val days = days(requestBegin, requestEnd)

    // Up to 7 days the factor equals the day count. Beyond that it grows more slowly: 17 days give
    // 7 + 10^0.8, about 13.31.
    return if(days <= 7) {
        days.toDouble()
    } else {
        val extra = (days - 7).toDouble().pow(0.8)

        7 + extra
    }
}


private fun days(requestBegin: Date, requestEnd: Date): Int {
    // Whole 24-hour periods between the two instants, taken as an absolute value and never below
    // 1. Both a 36-hour range and an empty range give 1.
    return maxOf(
        kotlin.math.abs(
            ChronoUnit.DAYS.between(
                requestBegin.toInstant(),
                requestEnd.toInstant(),
            ).toInt()
        ),
        1,
    )
}
