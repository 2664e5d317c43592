/*
 * Sets SIM card auto-configuration as the network mode of the device being set up and moves the
 * flow on, by passing that fixed mode with the caller's state and navigation controller to
 * UbiSetupDeviceFlowChooseNetwork.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceDeviceNetworkMode
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceMethod

/**
 * Suspends until the shared step finishes, so it must be called from a coroutine.
 */
internal suspend fun goAheadWithSimCardAuto(
    context: Context, setupMethod: MutableState<SetupDeviceMethod>, navController: NavHostController
) {
    UbiSetupDeviceFlowChooseNetwork.setDeviceNetworkModeAndGoAhead(
        context,
        setupMethod,
        navController,
        SetupDeviceDeviceNetworkMode.SIMCard_Auto
    )
}
