/*
 * Returns a click handler that starts a coroutine in the given scope and runs goAhead with the
 * form, both entered values, the channel, the field and the back-navigation callback.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit.form.UbiVirtualFieldDataForm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun goAheadLauncher(
    scope: CoroutineScope,
    ubiChannel: UbiChannel?,
    ubiField: UbiChannelField?,
    onNavigateBack: () -> Unit,
    context: Context,
    dataForm: MutableState<UbiVirtualFieldDataForm>,
    value1: MutableState<String>,
    value2: MutableState<String>
) = {
    scope.launch {
        // If the channel or the field is null, the coroutine still starts but finishes at once
        // without calling goAhead.
        ubiChannel?.let { channel ->
            ubiField?.let { ubiField ->
                goAhead(context, dataForm, value1, value2, channel, ubiField, onNavigateBack)
            }
        }
    }
    kotlin.Unit
}
