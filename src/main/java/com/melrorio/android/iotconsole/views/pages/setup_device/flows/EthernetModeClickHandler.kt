/*
 * Acts as a click callback, usable wherever a () -> Unit is expected. Each call launches a
 * coroutine in the given scope that passes the context, the setup-method state, the nav controller
 * and the Ethernet network mode to UbiSetupDeviceFlowChooseNetwork.setDeviceNetworkModeAndGoAhead.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceDeviceNetworkMode
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EthernetModeClickHandler(
    private val scope: CoroutineScope,
    private val context: Context,
    private val setupMethod: MutableState<SetupDeviceMethod>,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        // invoke returns without waiting for the call, and that call is tied to the lifetime of
        // scope.
        scope.launch {
            UbiSetupDeviceFlowChooseNetwork.setDeviceNetworkModeAndGoAhead(
                context,
                setupMethod,
                navController,
                SetupDeviceDeviceNetworkMode.Ethernet
            )
        }
    }
}
