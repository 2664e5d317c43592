/*
 * Adapts an optional UbiChannel into a picker option, and offers a placeholder row with no
 * channel, an empty key and a no-channels label.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import java.util.UUID

data class ChannelRow(
    val channel: UbiChannel?,
    override var key: String,
    override var label: String,
    override var icon: Int,
) : UbiPickerOption {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it; each instance, copies
     * included, draws a new random id.
     */
    val id: UUID = UUID.randomUUID()
    companion object {
        fun empty(context: Context): ChannelRow {
            return ChannelRow(
                null,
                "",
                context.getString(R.string.UbiChannelActionProviderPannel_NoChannels),
                0,
            )
        }
    }
}
