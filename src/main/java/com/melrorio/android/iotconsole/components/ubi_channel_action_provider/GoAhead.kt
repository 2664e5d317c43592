/*
 * Bundles a row state, a data state, a submit callback and a context into a no-argument function
 * object. Invoking it forwards them to goAhead, in an order that differs from the constructor's.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import android.content.Context
import androidx.compose.runtime.MutableState

class GoAhead(
    private val context: Context,
    private val selectedChannelRow: MutableState<ChannelRow>,
    private val data: MutableState<UbiChannelActionProviderData?>,
    private val onSubmit: (UbiChannelActionProviderData) -> Unit
) : Function0<Unit> {

    override fun invoke() {
        goAhead(selectedChannelRow, data, onSubmit, context)
    }
}
