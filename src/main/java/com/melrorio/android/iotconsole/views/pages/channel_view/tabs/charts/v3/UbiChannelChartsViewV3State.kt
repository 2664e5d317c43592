package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.UbiChannelChartsViewV2State
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.ChartData
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options.Misc
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options.Period
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options.Misc as MiscV2
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options.Period as PeriodV2

/**
 * The charts tab state in the v3 types. Loading is UbiChannelChartsViewV2State's: the period and
 * misc are handed over to it, and its chart data and rules are copied back.
 */
class UbiChannelChartsViewV3State {
    var chartData: MutableState<ChartData?> = mutableStateOf(null)
    var rules: MutableState<List<UbiChannelRule>> = mutableStateOf(emptyList())
    var period: MutableState<Period> = mutableStateOf(Period.Today)
    var misc: MutableState<Misc> = mutableStateOf(Misc.default)
    var view = ChartView()

    private val loader = UbiChannelChartsViewV2State()

    suspend fun loadChartViewData(context: Context, channel: UbiChannel) {
        loader.period.value = when (val p = period.value) {
            is Period.Recently -> PeriodV2.Recently
            is Period.Today -> PeriodV2.Today
            is Period.In3Days -> PeriodV2.In3Days
            is Period.In1Week -> PeriodV2.In1Week
            is Period.In1Month -> PeriodV2.In1Month
            is Period.Custom -> PeriodV2.Custom(p.date)
        }
        loader.misc.value = misc.value.run { MiscV2(gridsVisible, statisticVisible, rulesVisible, useSummary) }

        loader.loadChartViewData(context, channel)

        chartData.value = loader.chartData.value?.run { ChartData(channel, timezone, feeds, useSummary) }
    }

    suspend fun loadRules(context: Context, channel: UbiChannel) {
        loader.loadRules(context, channel)
        rules.value = loader.rules.value
    }
}

/** Block adds a bounds clip to the rounded one of each field's chart; Line keeps only the rounded one. */
enum class ChartStyle { Line, Block }

/** How the cross-hair follows a long-press drag. */
class Tracker {
    enum class Mode { AUTO, MANUAL }

    val mode: MutableState<Mode> = mutableStateOf(Mode.AUTO)
}

/** How the field charts are drawn and tracked. */
class ChartView {
    val style: MutableState<ChartStyle> = mutableStateOf(ChartStyle.Line)
    val tracker = Tracker()
}
