/*
 * Holds the chart's display toggles as an immutable data class that Gson maps to and from JSON,
 * with a shared default instance.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

import com.google.gson.annotations.SerializedName

/**
 * Each flag is serialized under a JSON key equal to its property name.
 */
data class Misc(
    // 显示背景网格
    @SerializedName("gridsVisible")
    val gridsVisible: Boolean,

    // 显示统计信息
    @SerializedName("statisticVisible")
    val statisticVisible: Boolean,

    // 显示告警阈值线
    @SerializedName("rulesVisible")
    val rulesVisible: Boolean,

    @SerializedName("useSummary")
    val useSummary: Boolean,
) {

    companion object {
        /**
         * Turns every display flag on and leaves useSummary off.
         */
        val default = Misc(
            gridsVisible = true,
            statisticVisible = true,
            rulesVisible = true,
            useSummary = false,
        )
    }
}
