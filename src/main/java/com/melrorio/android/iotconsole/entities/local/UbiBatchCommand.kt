/*
 * Pairs a channel with a list of control items, so several task commands can be sent together as
 * one command object.
 */
package com.melrorio.android.iotconsole.entities.local

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode

data class UbiBatchCommand(
    var channel: UbiChannel,
    var controlList: List<UbiActionCommand.CommandObject.ControlListItem>,
) {

    companion object {

        fun From(context: Context, channel: UbiChannel, commands: List<UbiTaskCommand>): UbiBatchCommand {
            // Each task command contributes only the first item of its control_list. first()
            // throws if that list is empty.
            val controlList = commands.map { it.asCommandObjectFor(channel.qrcode.productId(context)).control_list.first() }
            return UbiBatchCommand(channel, controlList)
        }

    }

    /**
     * The object is built from the string "command", five nulls, "app", and the collected control
     * list.
     */
    val asCommandObject: UbiActionCommand.CommandObject
        get() = UbiActionCommand.CommandObject("command", null, null, null, null, null, "app", controlList)
}
