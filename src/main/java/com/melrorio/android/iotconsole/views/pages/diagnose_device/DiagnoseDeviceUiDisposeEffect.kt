/*
 * Provides the onDispose callback for a Compose DisposableEffect, resetting the view model's
 * shared fields to fixed starting values when the effect leaves composition.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object DiagnoseDeviceUiDisposeEffect : Function1<DisposableEffectScope, DisposableEffectResult> {

    // 退出页面时需要恢复状态
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        scope.onDispose {
            // These fields are reached through the class name, so every view model instance sees
            // the reset values.
            DiagnoseDeviceUiViewModel.productId.value = "melrorio-ws1a"
            DiagnoseDeviceUiViewModel.serialNumber.value = "D2004BPWS1A"
            DiagnoseDeviceUiViewModel.commandString.value = ""
            DiagnoseDeviceUiViewModel.consoleStringState.value = ""
            DiagnoseDeviceUiViewModel.resultStringState.value = ""
        }
}
