package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.computedTimeLabelBySeconds

/**
 * A frequency choice in seconds: a fixed number of seconds, Custom, which asks for a number, or Off,
 * which is saved as 0.
 */
sealed class FrequencyInSecondsOption
{
    data class Seconds(
        val seconds: Int,
    ): FrequencyInSecondsOption()

    data object Custom: FrequencyInSecondsOption()

    data object Off: FrequencyInSecondsOption()

    fun label(context: Context) : String =
        when(this)
        {
            is Seconds -> {
                this.seconds.computedTimeLabelBySeconds(context)
            }
            is Custom -> {
                context.getString(R.string.Custom)
            }
            is Off -> {
                context.getString(R.string.Channel_Settings_Item_Close)
            }
        }
}
