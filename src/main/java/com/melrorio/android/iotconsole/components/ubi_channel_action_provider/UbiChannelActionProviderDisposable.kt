/*
 * Holds the caller's states and, when Compose disposes the effect, resets them and the
 * package-level counter, row list and error message to empty values.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPickerOption

internal class UbiChannelActionProviderDisposable(
    private val data: MutableState<UbiChannelActionProviderData?>,
    private val selectedChannelRow: MutableState<ChannelRow>,
    private val context: Context,
    private val supportedCommands: MutableState<List<UbiActionCommandPickerOption>>,
) : DisposableEffectResult {
    override fun dispose() {
        reloadCounter.value = 0
        data.value = null
        // Uses an empty row rather than null because this state's type is non-nullable.
        selectedChannelRow.value = ChannelRow.empty(context)
        supportedCommands.value = emptyList()
        _channelRows.value = emptyList()
        _errorMessage.value = ""
    }
}
