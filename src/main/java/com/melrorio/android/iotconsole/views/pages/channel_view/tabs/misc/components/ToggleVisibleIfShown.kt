/*
 * Calls toggleVisible only when a visibility row is loaded, and writes the returned row back into
 * the Compose state.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider.ViewOptionRow
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

internal suspend fun toggleVisibleIfShown(
    channel: UbiChannel,
    context: Context,
    fieldVisible: MutableState<ViewOptionRow.FieldVisible?>,
    field: UbiChannelField,
) {
    // A null value means there is no row yet, so nothing is toggled.
    if (fieldVisible.value == null) return
    // The callback stores each value it receives, so Compose readers of fieldVisible see the
    // updated row.
    toggleVisible(
        channel = channel,
        context = context,
        currentVisible = fieldVisible.value,
        field = field
    ) { fieldVisible.value = it }
}
