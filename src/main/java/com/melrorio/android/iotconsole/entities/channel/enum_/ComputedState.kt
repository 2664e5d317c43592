/*
 * Maps each computed channel state to a fixed lowercase key, a label string resource, a color
 * resource and a sort position. The mappings are plain lookups with no state; only description
 * needs a Context, to turn the label into text.
 */
package com.melrorio.android.iotconsole.entities.channel.enum_

import android.content.Context
import androidx.annotation.ColorRes
import androidx.annotation.StringRes

import com.melrorio.android.iotconsole.R

enum class ComputedState {
    Triggering,
    Offline,
    Online;

    fun description(context: Context): String {
        return context.getString(this.label)
    }

    val key: String
        get() = when (this) {
            Triggering -> "triggering"
            Online -> "online"
            Offline -> "offline"
        }

    @get:StringRes
    val label: Int
        get() = when (this) {
            Triggering -> R.string.Channel_Status_Triggering
            Online -> R.string.Channel_Status_Online
            Offline -> R.string.Channel_Status_Offline
        }

    @get:ColorRes
    val prominentColor: Int
        get() = when (this) {
            Triggering -> R.color.melroRioAccentColor
            Offline -> R.color.melroRioMutedColor
            Online -> R.color.melroRioGreenColor
        }

    // Sort position: triggering first, offline last
    val orderIndex: Int
        get() = when (this) {
            Triggering -> 0
            Online -> 50
            Offline -> 100
        }
}
