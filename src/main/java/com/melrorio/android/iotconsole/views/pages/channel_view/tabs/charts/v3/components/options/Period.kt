/*
 * Models the chart time ranges a user can pick: five fixed presets plus a Custom range tied to a
 * Date. Each case gives a localized label and a string id, and allCases lists only the presets.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

import android.content.Context
import com.melrorio.android.iotconsole.R
import java.util.Date

sealed class Period {
    /**
     * The when covers every sealed subclass with no else branch, so adding a new Period fails to
     * compile until label and getId handle it.
     */
    fun label(context: Context): String {
        return when (this) {
            is Recently -> context.getString(R.string.UbiChartView_Options_Period_Recently)
            is Today -> context.getString(R.string.UbiChartView_Options_Period_Today)
            is In3Days -> context.getString(R.string.UbiChartView_Options_Period_In_3_Days)
            is In1Week -> context.getString(R.string.UbiChartView_Options_Period_In_1_Week)
            is In1Month -> context.getString(R.string.UbiChartView_Options_Period_In_1_Month)
            is Custom -> context.getString(R.string.UbiChartView_Options_Period_Custom)
        }
    }

    /**
     * Integer division drops milliseconds, so a Date at 1700000000123 ms gives "1700000000", and
     * Custom dates within the same second share an id.
     */
    fun getId(): String {
        return when (this) {
            is Recently -> "Recently"
            is Today -> "Today"
            is In3Days -> "In_3_Days"
            is In1Week -> "In_1_Week"
            is In1Month -> "In_1_Month"
            // Custom periods are identified by their start time in epoch seconds
            is Custom -> "${date.time / 1000L}"
        }
    }

    data object Recently : Period()
    data object Today : Period()
    data object In3Days : Period()
    data object In1Week : Period()
    data object In1Month : Period()
    /**
     * Being a data class, two Custom values are equal when their Dates hold the same millisecond
     * time.
     */
    data class Custom(val date: Date) : Period()

    companion object {
        /**
         * The getter builds a new list on each access; Custom is left out because it needs a date.
         */
        val allCases: List<Period>
            get() = listOf(Recently, Today, In3Days, In1Week, In1Month)
    }
}
