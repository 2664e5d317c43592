/*
 * Starts a coroutine in the given scope that sets WiFi as the device network mode and moves the
 * flow on through UbiSetupDeviceFlowChooseNetwork, without making the caller suspend.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceDeviceNetworkMode
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceMethod

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun launchGoAheadWithWiFi(
    scope: CoroutineScope,
    context: Context,
    setupMethod: MutableState<SetupDeviceMethod>,
    navController: NavHostController
) {
    // Returns at once, before navigation happens. Cancelling the scope cancels this work.
    scope.launch {
        UbiSetupDeviceFlowChooseNetwork.setDeviceNetworkModeAndGoAhead(
            context,
            setupMethod,
            navController,
            SetupDeviceDeviceNetworkMode.WiFi
        )
    }
}
