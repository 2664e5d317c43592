/*
 * Mirrors the stored alpha-channel setting into a Compose state: invoking it collects the settings
 * flow, writing each emitted value, and suspends for as long as collection runs.
 */
package com.melrorio.android.iotconsole.views.pages.account

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.UbiAppLocalSettings
import kotlinx.coroutines.CoroutineScope

class AlphaChannelEffect(
    private val appLocalSettings: UbiAppLocalSettings,
    private val isAlphaChannel: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        appLocalSettings.isAlphaChannel.collect { isAlpha ->
            isAlphaChannel.value = isAlpha
        }
    }
}
