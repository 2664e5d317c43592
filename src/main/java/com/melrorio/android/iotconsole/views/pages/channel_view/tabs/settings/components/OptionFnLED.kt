package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.computedTimeLabelBySeconds

/**
 * An LED flash interval choice: a fixed number of seconds, or Custom, which asks for a number.
 */
sealed class OptionFnLED
{
    data class Seconds(
        val seconds: Int,
    ): OptionFnLED()

    data object Custom: OptionFnLED()

    fun label(context: Context) : String =
        when(this)
        {
            is Seconds -> {
                this.seconds.computedTimeLabelBySeconds(context)
            }
            is Custom -> {
                context.getString(R.string.Custom)
            }
        }
}
