/*
 * Copies each emitted alpha-channel flag into a Compose state, so readers of that state recompose
 * with it.
 */
package com.melrorio.android.iotconsole.views.pages.login

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class AlphaChannelCollector(
    private val isAlphaChannelState: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(isAlphaChannel: Boolean) {
        isAlphaChannelState.value = isAlphaChannel
    }
}
