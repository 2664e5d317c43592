/*
 * Maps integer raw values to named options and their localized labels: each constant carries its
 * raw value, label picks one string resource per constant, and getSyncAccOption turns a stored raw
 * value back into a constant.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import android.content.Context
import com.melrorio.android.iotconsole.R

enum class SyncAccOption
(
    val value: Int,
)
{
    VeryHigh(5),
    High(10),
    Normal(50),
    Low(100),
    Off(0),
    Custom(-1);

    fun label(context: Context) : String =
        when(this)
        {
            VeryHigh -> context.getString(R.string.Feature_sync_acc_veryhigh)
            High -> context.getString(R.string.Feature_sync_acc_high)
            Normal -> context.getString(R.string.Feature_sync_acc_normal)
            Low -> context.getString(R.string.Feature_sync_acc_low)
            Off -> context.getString(R.string.Channel_Settings_Item_Close)
            Custom -> context.getString(R.string.Custom)
        }

    companion object
    {
        // This mirrors the constructor values by hand, so a new constant also needs a branch here;
        // any other integer, such as 20, returns null.
        fun getSyncAccOption(rawValue: Int) : SyncAccOption?
        {
            return when(rawValue)
            {
                5 -> VeryHigh
                10 -> High
                50 -> Normal
                100 -> Low
                0 -> Off
                -1 -> Custom
                else -> null
            }
        }
    }
}
