/*
 * Unregisters a broadcast receiver when a Compose DisposableEffect leaves composition or restarts,
 * so it is returned after registering.
 */
package com.melrorio.android.iotconsole.components.ubi_top_up_provider

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

class ReceiverDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
