/*
 * Handles a channel-row pick by launching a coroutine in the given scope. The coroutine stores the
 * picked row and then refreshes the provider data and supported commands for that row.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPickerOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PickChannelRow(
    private val scope: CoroutineScope,
    private val selectedChannelRow: MutableState<ChannelRow>,
    private val data: MutableState<UbiChannelActionProviderData?>,
    private val supportedCommands: MutableState<List<UbiActionCommandPickerOption>>,
    private val context: Context
) : Function1<UbiPickerOption, Unit> {
    override fun invoke(it: UbiPickerOption) {
        scope.launch {
            // The cast runs inside the coroutine, so a non-ChannelRow option fails there rather
            // than at the call site.
            selectedChannelRow.value = (it as ChannelRow)
            selectedChannelRowOnChange(data, supportedCommands, context, selectedChannelRow.value)
        }
    }
}
