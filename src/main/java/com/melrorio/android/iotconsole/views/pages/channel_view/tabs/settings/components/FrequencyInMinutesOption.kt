package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.computedTimeLabelByMinutes

/**
 * A frequency choice in minutes: a fixed number of minutes, Custom, which asks for a number, or Off,
 * which is saved as 0.
 */
sealed class FrequencyInMinutesOption
{
    data class Minutes(
        val minutes: Int,
    ): FrequencyInMinutesOption()

    data object Custom: FrequencyInMinutesOption()

    data object Off: FrequencyInMinutesOption()

    fun label(context: Context) : String =
        when(this)
        {
            is Minutes -> {
                this.minutes.computedTimeLabelByMinutes(context)
            }
            is Custom -> {
                context.getString(R.string.Custom)
            }
            is Off -> {
                context.getString(R.string.Channel_Settings_Item_Close)
            }
        }
}
