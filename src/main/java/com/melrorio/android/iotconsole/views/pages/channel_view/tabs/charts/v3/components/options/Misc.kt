package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

import com.google.gson.annotations.SerializedName

/**
 * Gson maps these keys; keep them fixed when renaming a property, or existing JSON no longer fills
 * it.
 */
data class Misc(
    @SerializedName("gridsVisible")
    val gridsVisible: Boolean,
    @SerializedName("statisticVisible")
    val statisticVisible: Boolean,
    @SerializedName("rulesVisible")
    val rulesVisible: Boolean,
    @SerializedName("useSummary")
    val useSummary: Boolean
) {
    companion object {
        // Half the 16 px marker the chart draws on the selected feed: a press is stored this far
        // up and left of the finger.
        const val SelectionTransactionRadius = 8f

        val default = Misc(
            gridsVisible = true,
            statisticVisible = true,
            rulesVisible = true,
            useSummary = false
        )

    }
}
