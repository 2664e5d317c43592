package com.melrorio.android.iotconsole.views.pages.login

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.UbiAppLocalSettings

/**
 * Suspends until cancelled, so run it in its own coroutine.
 */
internal suspend fun collectAlphaChannel(settings: UbiAppLocalSettings, isAlphaChannelState: MutableState<Boolean>) {
    // mirrors the alpha channel setting into the state; never completes
    settings.isAlphaChannel
        .collect(AlphaChannelCollector(isAlphaChannelState))
}
