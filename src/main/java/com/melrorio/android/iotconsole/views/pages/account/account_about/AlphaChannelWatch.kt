/*
 * Launches a coroutine in the receiver scope that copies each value emitted by the settings'
 * isAlphaChannel flow into the given state.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.UbiAppLocalSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps the state in sync with the alpha channel setting.
 */
fun CoroutineScope.watchAlphaChannel(
    settings: UbiAppLocalSettings,
    isAlphaChannelState: MutableState<Boolean>
): Unit {
    // Collection is tied to the receiver scope, so cancelling that scope stops the updates.
    launch(Dispatchers.IO) {
        settings
            .isAlphaChannel
            .collect { value: Boolean ->
                isAlphaChannelState.value = value
            }

    }
}
