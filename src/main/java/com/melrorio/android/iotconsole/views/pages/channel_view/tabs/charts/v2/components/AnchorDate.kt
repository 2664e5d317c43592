/*
 * Pairs an optional date with an optional time zone and turns them into a short label, falling
 * back to a dash when no date is set.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components

import android.content.Context
import com.melrorio.android.iotconsole.extensions.ubiFormatMMDD
import java.util.Date
import java.util.TimeZone

data class AnchorDate(
    var date: Date?,
    var timezone: TimeZone?
) {
    companion object {
        /**
         * A getter returns a new instance on each access, so callers never share one mutable empty
         * value.
         */
        val empty: AnchorDate
            get() = AnchorDate(null, null)
    }

    fun label(context: Context): String {
        if (this.date != null) {
            return this.date!!.ubiFormatMMDD(context, this.timezone, true)
        }

        return "-"
    }
}
