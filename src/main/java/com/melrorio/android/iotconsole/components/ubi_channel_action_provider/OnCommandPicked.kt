/*
 * Handles a command choice from a picker by storing that option's command on the current provider
 * data.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPickerOption

class OnCommandPicked(private val data: MutableState<UbiChannelActionProviderData?>) :
    Function1<UbiPickerOption, Unit> {
    override fun invoke(it: UbiPickerOption) {
        // This throws if data holds null or if the option is not a UbiActionCommandPickerOption.
        data.value!!.selectedCommand = (it as UbiActionCommandPickerOption).ubiActionCommand
        // Assigning a field of data.value leaves the state's reference unchanged, so this counter
        // bump is the only state write here.
        reloadCounter.value += 1
    }
}
