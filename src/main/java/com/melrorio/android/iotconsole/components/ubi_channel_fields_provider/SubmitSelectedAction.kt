/*
 * Submit click handler that passes the currently selected field to onSubmit.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField

internal class SubmitSelectedAction(
    private val onSubmit: (UbiChannelField) -> Unit,
    private val selected: MutableState<UbiChannelField?>,
) : () -> Unit {

    override fun invoke() {
        // Selection is read at click time, and a null selection makes the click do nothing.
        selected.value?.let { onSubmit(it) }
    }

}
