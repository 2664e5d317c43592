/*
 * Wraps a UbiActionCommand as an option for a UbiPickerOption-based picker, and derives a string
 * key from each command variant. The label is computed once from the command's localized
 * description when the option is built. The key is not filled from getKey automatically, so
 * callers that want a variant-specific key must pass one in.
 */
package com.melrorio.android.iotconsole.entities.local

import android.content.Context
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption
import com.melrorio.android.iotconsole.extensions.string

/**
 * The key parameter defaults to an empty string, and the label defaults to the description
 * resolved with the given context.
 */
data class UbiActionCommandPickerOption(
    val ubiActionCommand: UbiActionCommand,
    val context: Context,
    override var key: String = "",
    override var label: String = ubiActionCommand.description(context),
    override val icon: Int = 0,
) : UbiPickerOption {

    companion object {
        /**
         * The key is the variant name, followed by any parameters, each after a comma. For
         * example, a ToggleOnMultiDuration command gives "ToggleOn_Multi_Duration," then the port
         * key, a comma, and then the string form of deciSeconds. The when is used as an expression
         * with no else branch, so it compiles only while every UbiActionCommand subtype has a
         * branch here.
         */
        fun getKey(command: UbiActionCommand): String {
            return when (command) {
                is UbiActionCommand.Empty -> "Empty"
                is UbiActionCommand.Unknown -> "Unknown,${command.string}"
                is UbiActionCommand.Beep -> "Beep,${command.seconds.string}"
                is UbiActionCommand.BeepFlash -> "Beep_Flash,${command.seconds.string}"
                is UbiActionCommand.ToggleOn -> "ToggleOn"
                is UbiActionCommand.ToggleOff -> "ToggleOff"
                is UbiActionCommand.ToggleOnDuration -> "ToggleOn_Duration,${command.deciSeconds.string}"
                is UbiActionCommand.ToggleOffDuration -> "ToggleOff_Duration,${command.deciSeconds.string}"
                is UbiActionCommand.BeepFlashToggleOn -> "Beep_Flash_ToggleOn,${command.seconds.string}"
                is UbiActionCommand.BeepFlashToggleOff -> "Beep_Flash_ToggleOff,${command.seconds.string}"
                is UbiActionCommand.ToggleOnMulti -> "ToggleOn_Multi,${command.port.key}"
                is UbiActionCommand.ToggleOffMulti -> "ToggleOff_Multi,${command.port.key}"
                is UbiActionCommand.ToggleOnMultiDuration -> "ToggleOn_Multi_Duration,${command.port.key},${command.deciSeconds.string}"
                is UbiActionCommand.ToggleOffMultiDuration -> "ToggleOff_Multi_Duration,${command.port.key},${command.deciSeconds.string}"
                is UbiActionCommand.ToggleOnMulti1234 -> "ToggleOn_Multi_1234"
                is UbiActionCommand.ToggleOffMulti1234 -> "ToggleOff_Multi_1234"
                is UbiActionCommand.ToggleOnMulti12 -> "ToggleOn_Multi_12"
                is UbiActionCommand.ToggleOffMulti12 -> "ToggleOff_Multi_12"
            }
        }
    }
}
