/*
 * Models a choice that is either a concrete duration in seconds or a custom entry, with a label
 * for each: Seconds formats its count through the computedTimeLabelBySeconds extension, while
 * Custom uses a fixed string resource.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.computedTimeLabelBySeconds

sealed class UbiChannelSettingsItemFnDpOption
{
    data class Seconds(
        val seconds: Int,
    ): UbiChannelSettingsItemFnDpOption()

    data object Custom: UbiChannelSettingsItemFnDpOption()

    fun label(context: Context) : String =
        when(this)
        {
            is Seconds -> {
                this.seconds.computedTimeLabelBySeconds(
                    context,
                )
            }
            is Custom -> {
                context.getString(R.string.Custom)
            }
        }
}
