/*
 * Renders one cell of the network-mode picker, choosing by grid index which connection type the
 * cell offers: Wi-Fi, custom SIM, Ethernet or automatic SIM. Each cell reads its own support flag
 * to decide whether it is disabled. Each cell's click action receives the same scope, context,
 * setupMethod and navController. Only indices 0 to 3 produce content; any other index emits
 * nothing.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.UbiSetupDeviceFlowChooseNetwork.Anchor
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Called once per grid item inside a LazyGridItemScope. The support flags are read through .value
 * during composition, so changing one of them recomposes the item and toggles its disabled state.
 */
@Composable
internal fun LazyGridItemScope.ChooseNetworkGridItemContent(
    index: Int,
    isSupportDeviceNetworkModeWiFi: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    setupMethod: MutableState<SetupDeviceMethod>,
    navController: NavHostController,
    isSupportDeviceNetworkModeSIMCard: MutableState<Boolean>,
    isSupportDeviceNetworkModeEthernet: MutableState<Boolean>,
    isSupportDeviceNetworkModeSIMCardAutoConfig: MutableState<Boolean>,
) {
    // 2x2 grid: each cell pads its outer edges wider than its inner edges
    when (index) {
        // Top-left cell gets 15dp on start and top and 2dp toward its neighbours. The padding of
        // two adjacent cells therefore leaves a 4dp gap between them.
        0 -> {
            // The Wi-Fi cell passes no helpText or anchor, unlike the other three cells.
            UbiSetupDeviceFlowChooseNetwork.MethodGrid(
                modifier = Modifier.padding(start = 15.dp, top = 15.dp, end = 2.dp, bottom = 2.dp),
                label = stringResource(R.string.ChosseNetwork_DeviceNetworkMode_WiFi),
                painter = painterResource(R.drawable.img_device_network_mode_wifi),
                isDisabled = !isSupportDeviceNetworkModeWiFi.value,
                onClick = { launchGoAheadWithWiFi(scope, context, setupMethod, navController) },
            )
        }

        1 -> {
            // Each tap starts a new coroutine in the supplied scope and runs
            // goAheadWithSimCardCustom inside it. The help text uses Anchor.TopRight, which
            // matches the top-right padding of this cell.
            UbiSetupDeviceFlowChooseNetwork.MethodGrid(
                modifier = Modifier.padding(start = 2.dp, top = 15.dp, end = 15.dp, bottom = 2.dp),
                label = stringResource(R.string.ChosseNetwork_DeviceNetworkMode_SIM_Custom),
                helpText = stringResource(R.string.ChosseNetwork_DeviceNetworkMode_SIM_Custom_Tips),
                anchor = Anchor.TopRight,
                painter = painterResource(R.drawable.img_device_network_mode_sim),
                isDisabled = !isSupportDeviceNetworkModeSIMCard.value,
                onClick = {
                    scope.launch { goAheadWithSimCardCustom(context, setupMethod, navController) }
                }
            )
        }

        2 -> {
            // The Ethernet click handler is built during composition from the four shared
            // arguments and passed directly as onClick, instead of being written as a lambda.
            UbiSetupDeviceFlowChooseNetwork.MethodGrid(
                modifier = Modifier.padding(
                    start = 15.dp,
                    top = 2.dp,
                    end = 2.dp,
                    bottom = 15.dp
                ),
                label = stringResource(R.string.ChosseNetwork_DeviceNetworkMode_Ethernet),
                helpText = stringResource(R.string.ChosseNetwork_DeviceNetworkMode_Ethernet_Tips),
                anchor = Anchor.BottomLeft,
                painter = painterResource(R.drawable.img_device_network_mode_eth),
                isDisabled = !isSupportDeviceNetworkModeEthernet.value,
                onClick = EthernetModeClickHandler(
                    scope,
                    context,
                    setupMethod,
                    navController
                )
            )
        }

        3 -> {
            // The automatic SIM cell reuses the SIM drawable of index 1. It differs only in its
            // label, help text and support flag, and its click handler is built the same way as
            // the Ethernet one.
            UbiSetupDeviceFlowChooseNetwork.MethodGrid(
                modifier = Modifier.padding(
                    start = 2.dp,
                    top = 2.dp,
                    end = 15.dp,
                    bottom = 15.dp
                ),
                label = stringResource(R.string.ChosseNetwork_DeviceNetworkMode_SIM_Auto),
                helpText = stringResource(R.string.ChosseNetwork_DeviceNetworkMode_SIM_Auto_Tips),
                anchor = Anchor.BottomRight,
                painter = painterResource(R.drawable.img_device_network_mode_sim),
                isDisabled = !isSupportDeviceNetworkModeSIMCardAutoConfig.value,
                onClick = SimCardAutoModeClickHandler(
                    scope,
                    context,
                    setupMethod,
                    navController
                )
            )
        }
    }
}
