/*
 * Turns the send action into a no-argument callback. Each call launches a coroutine in the given
 * scope that runs sendCommand, passing that same scope and the context along.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DiagnoseDeviceUiSendCommand(
    private val scope: CoroutineScope,
    private val diagnoseDeviceUiViewModel: DiagnoseDeviceUiViewModel,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            diagnoseDeviceUiViewModel.sendCommand(scope, context)
        }
    }
}
