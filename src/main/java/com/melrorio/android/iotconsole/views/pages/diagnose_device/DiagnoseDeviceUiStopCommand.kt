/*
 * Wraps stopCommand as a no-argument callback. Each call launches a new coroutine in the supplied
 * scope, so the caller returns without waiting for the stop to finish.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DiagnoseDeviceUiStopCommand(private val scope: CoroutineScope, private val diagnoseDeviceUiViewModel: DiagnoseDeviceUiViewModel,) : Function0<Unit> {

    override fun invoke() {
        scope.launch {
            diagnoseDeviceUiViewModel.stopCommand()
        }
    }
}
