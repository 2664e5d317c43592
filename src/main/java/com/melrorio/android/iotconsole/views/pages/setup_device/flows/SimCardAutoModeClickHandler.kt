/*
 * Is a () -> Unit callback for the automatic SIM-card network mode. Each invocation launches a
 * coroutine in scope that passes context, setupMethod, navController and
 * SetupDeviceDeviceNetworkMode.SIMCard_Auto to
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

internal class SimCardAutoModeClickHandler(
    private val scope: CoroutineScope,
    private val context: Context,
    private val setupMethod: MutableState<SetupDeviceMethod>,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        // Launching keeps the click callback non-blocking, and cancelling scope also cancels this
        // pending work.
        scope.launch {
            UbiSetupDeviceFlowChooseNetwork.setDeviceNetworkModeAndGoAhead(
                context,
                setupMethod,
                navController,
                SetupDeviceDeviceNetworkMode.SIMCard_Auto
            )
        }
    }
}
