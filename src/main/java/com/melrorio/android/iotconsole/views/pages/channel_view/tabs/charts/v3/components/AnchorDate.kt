/*
 * Pairs an optional date with an optional time zone and formats it as a label, or "-" when no date
 * is set.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components

import android.content.Context
import com.melrorio.android.iotconsole.extensions.ubiFormatMMDD
import java.util.Date
import java.util.TimeZone

data class AnchorDate(var date: Date?, var timezone: TimeZone?) {

    companion object {
        /**
         * Builds a fresh instance on each read, so changing one never changes another.
         */
        val empty
            get() = AnchorDate(null, null)
    }

    fun label(context: Context) = when (date) {
        null -> "-"
        else -> date!!.ubiFormatMMDD(context, timezone, true)
    }
}
