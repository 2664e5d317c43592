/*
 * Is a () -> Unit callback for choosing Ethernet. Every invocation starts a coroutine in scope
 * that hands context, setupMethod, navController and SetupDeviceDeviceNetworkMode.Ethernet to
 * UbiSetupDeviceFlowChooseNetwork.setDeviceNetworkModeAndGoAhead.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceDeviceNetworkMode
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EthernetModeSecondClickHandler(
    private val scope: CoroutineScope,
    private val context: Context,
    private val setupMethod: MutableState<SetupDeviceMethod>,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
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
