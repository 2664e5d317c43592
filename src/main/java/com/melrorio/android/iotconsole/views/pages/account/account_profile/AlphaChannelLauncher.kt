/*
 * Mirrors the alpha channel app setting into a Compose MutableState. It collects the settings flow
 * on the IO dispatcher inside the given scope. Each launch call starts another collector, and
 * collection stops when the scope is cancelled.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_profile

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.UbiAppLocalSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AlphaChannelLauncher(
    private val scope: CoroutineScope,
    private val appLocalSettings: UbiAppLocalSettings,
    private val isAlphaChannel: MutableState<Boolean>
) {
    fun launch() {
        scope.launch(Dispatchers.IO) {
            appLocalSettings.isAlphaChannel.collect { isAlpha: Boolean ->
                isAlphaChannel.value = isAlpha
            }
        }
    }
}
