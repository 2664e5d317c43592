/*
 * Models the chart's time-range choice as a sealed hierarchy: five fixed presets plus a Custom
 * case that carries a date. The id getter gives each case a string key: fixed names for the
 * presets, and for Custom the epoch milliseconds integer-divided by 1000, so a date at 12,345 ms
 * yields "12" and sub-second precision is dropped. label turns each case into a localized string
 * through the given Context, and allCases lists the presets.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

import android.content.Context
import com.melrorio.android.iotconsole.R
import java.util.Date

sealed class Period {
    /**
     * Presets are singletons, so comparing them is an identity check, while two Custom values are
     * equal only when their dates are equal.
     */
    data object Recently : Period()

    // 当天
    data object Today : Period()

    // 最近 3 天
    data object In3Days : Period()

    // 最近 7 天
    data object In1Week : Period()

    data object In1Month : Period()

    // 自定义
    data class Custom(val date: Date) : Period()

    // 返回标识
    val id: String
        get() = when (this) {
            is Recently -> "Recently"
            is Today -> "Today"
            is In3Days -> "In_3_Days"
            is In1Week -> "In_1_Week"
            is In1Month -> "In_1_Month"
            is Custom -> (date.time / 1000).toString()
        }

    /**
     * Every Custom period gets the same label whatever its date, so the chosen date is not part of
     * this text.
     */
    fun label(context: Context): String =
        when (this) {
            is Recently -> context.getString(R.string.UbiChartView_Options_Period_Recently)
            is Today ->  context.getString(R.string.UbiChartView_Options_Period_Today)
            is In3Days ->  context.getString(R.string.UbiChartView_Options_Period_In_3_Days)
            is In1Week ->  context.getString(R.string.UbiChartView_Options_Period_In_1_Week)
            is In1Month ->  context.getString(R.string.UbiChartView_Options_Period_In_1_Month)
            is Custom ->  context.getString(R.string.UbiChartView_Options_Period_Custom)
        }

    companion object {
        /**
         * Only the five presets are listed; Custom, which needs a date, is left out, and a new
         * list is built on every read.
         */
        val allCases: List<Period> get() = listOf(Recently, Today, In3Days, In1Week, In1Month)
    }
}
