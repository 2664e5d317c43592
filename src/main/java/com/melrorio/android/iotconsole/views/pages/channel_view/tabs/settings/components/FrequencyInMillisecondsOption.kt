package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.computedTimeLabelByMilliseconds

/**
 * A frequency choice in milliseconds: a fixed number of milliseconds, Custom, which asks for a
 * number, or Off, which is saved as 0.
 */
sealed class FrequencyInMillisecondsOption
{
    data class Milliseconds(
        val milliseconds: Int,
    ): FrequencyInMillisecondsOption()

    data object Custom: FrequencyInMillisecondsOption()

    data object Off: FrequencyInMillisecondsOption()

    fun label(context: Context) : String =
        when(this)
        {
            is Milliseconds -> {
                this.milliseconds.computedTimeLabelByMilliseconds(context)
            }
            is Custom -> {
                context.getString(R.string.Custom)
            }
            is Off -> {
                context.getString(R.string.Channel_Settings_Item_Close)
            }
        }
}
