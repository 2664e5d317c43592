/*
 * Forwards a setup-method click to UbiSetupDeviceFlowChooseNetwork.onClickSetupMethod, passing the
 * context last.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceMethod

/**
 * As a suspend function, it can only run inside a coroutine or another suspend function. It adds
 * no logic of its own.
 */
internal suspend fun setupMethodClickSecond(
    context: Context,
    setupMethod: MutableState<SetupDeviceMethod>,
    isSupportBluetoothSetup: MutableState<Boolean>
) {
    UbiSetupDeviceFlowChooseNetwork.onClickSetupMethod(
        setupMethod,
        isSupportBluetoothSetup,
        context
    )
}
