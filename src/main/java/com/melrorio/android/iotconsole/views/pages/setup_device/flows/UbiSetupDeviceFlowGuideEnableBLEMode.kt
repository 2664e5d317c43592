/*
 * Shows a setup step that tells the user to put the hardware device into BLE mode. The guide text
 * and the guide image are both picked by the setup view model's resource manager from the current
 * flow's device network mode. The continue button stays disabled until a confirmation checkbox is
 * ticked. Pressing it runs goAhead in a coroutine: it shows a loading dialog, asks the Bluetooth
 * service for permissions, checks the grants for the running API level and then moves the view
 * model to its next state. A missing grant becomes an open-settings request on the same
 * UbiOpenSettingsProviderState that the screen passes to UbiOpenSettingsProviderModifier, and any
 * other exception goes to the app's error dialog.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_input.UbiCheckbox
import com.melrorio.android.iotconsole.components.ubi_input.UbiCheckboxStyle
import com.melrorio.android.iotconsole.components.ubi_open_settings_provider.OpenSettingsType
import com.melrorio.android.iotconsole.components.ubi_open_settings_provider.UbiOpenSettingsProviderModifier
import com.melrorio.android.iotconsole.components.ubi_open_settings_provider.UbiOpenSettingsProviderState
import com.melrorio.android.iotconsole.services.device_bluetooth.UbiDeviceBluetoothService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.ui.ubiAddDeviceTitle
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The class has no instance members, and everything in it is reached through its companion object.
 */
class UbiSetupDeviceFlowGuideEnableBLEMode {

    companion object {
        /**
         * Notify user to enable BLE mode on hardware device
         */
        @Composable
        fun UbiSetupDeviceFlow_GuideEnableBLEMode () {
            // This scope belongs to the composable, so a goAhead that is still running is
            // cancelled if the screen leaves composition.
            val coroutineScope = rememberCoroutineScope()
            val context = LocalContext.current

            /**
             * Info for the next step
             */
            val guideInfoResString = remember { mutableStateOf<Any>("") }
            // The key Unit never changes, so this runs once on first composition. The state holds
            // either a String or an Int string resource id, because TopInfo branches on the type.
            // It starts as "" and stays "" when no resource manager is set, so the guide text is
            // blank until this effect assigns it.
            LaunchedEffect(Unit) {
                guideInfoResString.value = UbiSetupDeviceViewModel.setupDeviceResourceManager?.resolveInfoGuideEnableBLEMode(
                    UbiSetupDeviceViewModel.currentFlowDataForm.deviceNetworkMode) ?: ""
            }

            /**
             * User confirm the instructions
             */
            val userConfirm = remember { mutableStateOf(false) }
            // Resets the confirmation when the screen leaves composition, so the checkbox and the
            // button's enabled flag both start unchecked on the next composition.
            DisposableEffect(Unit) {
                onDispose {
                    userConfirm.value = false
                }
            }

            /**
             * State for the open settings provider
             */
            val state = remember { UbiOpenSettingsProviderState() }

            /**
             * Main UI
             */
            Column(
                modifier = Modifier
                    .padding(horizontal = 12.dp)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // TopInfo gets the state object rather than its value, so it reads the value
                // itself and recomposes when the effect above replaces the initial "".
                TopInfo(guideInfoResString)
                CenterImage()
                // The checkbox writes straight into userConfirm, and userConfirm is the only thing
                // that enables the button below.
                UbiCheckbox(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 20.dp),
                    checked = userConfirm.value,
                    label = stringResource(R.string.GuideEnableBLEMode_Confirm),
                    style = UbiCheckboxStyle.Circle,
                    foregroundColor = colorResource(R.color.melroRioBlueColor),
                    onCheckedChange = { userConfirm.value = it }
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The button is enabled only while userConfirm is true. Each tap launches
                    // goAhead in coroutineScope, so it can suspend through the delay and the
                    // permission request without blocking the UI.
                    Button(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(all = 12.dp)
                            .height(48.dp),
                        enabled = userConfirm.value,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colorResource(R.color.melroRioBlueColor),
                            contentColor = Color.White
                        ),
                        onClick = {
                            coroutineScope.launch {
                                // The error callback given here is empty, so anything
                                // requestPermission reports through it is ignored at this point.
                                // Missing grants are found afterwards by the explicit checks
                                // inside goAhead.
                                goAhead(context, state) { }
                            }
                        },
                        content = ComposableSingletonsUbiSetupDeviceFlowGuideEnableBLEMode.lambda_1
                    )
                }
            }

            /**
             * Handle open settings
             */
            UbiOpenSettingsProviderModifier(state)
        }

        /**
         * Top info for the next step
         */
        @Composable
        private fun TopInfo (state: MutableState<Any>) {
            Column(
                modifier =  Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(20.dp))
                Text(
                    text =  stringResource(R.string.GuideEnableBLEMode_Title),
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    style = TextStyle.ubiAddDeviceTitle
                )
                Spacer(Modifier.height(20.dp))
                // A String is shown as it is. Any other value is cast to Int and resolved with
                // stringResource, so the state must only ever hold a String or a valid string
                // resource id.
                Text(
                    text =  if (state.value is String) { state.value as String } else {
                        stringResource(state.value as Int)
                    },
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    fontSize = 16.sp
                )
                Spacer(Modifier.height(20.dp))
            }
        }//end top info

        /**
         * Center image for the next step
         */
        @Composable
        private fun CenterImage () {
            // Density is needed to turn the computed width into pixels and then back into dp for
            // the image height.
            val density = LocalDensity.current
            val configuration = LocalConfiguration.current

            Box(
                modifier = Modifier
                    .padding(horizontal = 40.dp)
                    .fillMaxWidth()
                    .heightIn(min = 100.dp),
                contentAlignment = Alignment.TopStart
            ) {
                /**
                 * Fixed square size
                 */
                val squareSize = with(density) {
                    // This is the screen width minus the Box's 40dp horizontal padding on each
                    // side. For example, a 360dp screen gives 280dp; at density 2 that is 560px,
                    // which converts back to 280dp for the height. The image area is therefore as
                    // tall as it is wide.
                    val actualWidth = configuration.screenWidthDp.dp - (40.dp * 2)
                    // In the modifier chain below, heightIn(min = 100.dp) comes before height, so
                    // it wins when the two conflict. On a 160dp-wide screen the computed 80dp is
                    // raised to 100dp.
                    actualWidth.toPx()
                }

                /**
                 * Notify GIF/Images
                 */
                UbiSetupDeviceViewModel.setupDeviceResourceManager?.ResolveGIFGuideEnableBLEMode(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 100.dp)
                        .height(height = with(density) { squareSize.toDp() }),
                    UbiSetupDeviceViewModel.currentFlowDataForm.deviceNetworkMode
                )
            }
        }//end center image

        /**
         * Open the next step
         */
        private suspend fun goAhead(context: Context, syncState: UbiOpenSettingsProviderState, errorEvent: suspend (message: String) -> Unit) {
            // Any exception from the loader, the permission request, a failed grant check or
            // nextState ends up in the catch block below, so control never reaches nextState with
            // a grant missing.
            try {
                // The loader is shown before anything else and hidden on both the success path and
                // the catch path. A new exit from this method needs its own hideLoading call.
                UbiApp.singleton.dialogEventDispatcher.showLoading()
                delay(500)
                // The grant checks below read the permission status only after this call returns,
                // whatever the request itself reported.
                UbiDeviceBluetoothService.getInstance().requestPermission(errorEvent)
                // Up to API level R only ACCESS_FINE_LOCATION is checked. On every later level
                // BLUETOOTH_ADMIN must be granted, and from S on BLUETOOTH_SCAN and
                // BLUETOOTH_CONNECT as well. The first denied permission ends the check and its
                // name is carried in the error.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                    // The first permission found not granted throws a BluetoothNotAvailable
                    // carrying the permission's name. Later checks are then skipped and nextState
                    // is not reached.
                    val bluetoothFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    if (bluetoothFine != PackageManager.PERMISSION_GRANTED) {
                        throw UbiError.BluetoothNotAvailable("ACCESS_FINE_LOCATION")
                    }
                } else {
                    val bluetoothAdmin = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN)
                    if (bluetoothAdmin != PackageManager.PERMISSION_GRANTED) {
                        throw UbiError.BluetoothNotAvailable("BLUETOOTH_ADMIN")
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val bluetoothScan = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                        if (bluetoothScan != PackageManager.PERMISSION_GRANTED) {
                            throw UbiError.BluetoothNotAvailable("BLUETOOTH_SCAN")
                        }
                        val bluetoothConnect = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                        if (bluetoothConnect != PackageManager.PERMISSION_GRANTED) {
                            throw UbiError.BluetoothNotAvailable("BLUETOOTH_CONNECT")
                        }
                    }
                }

                /**
                 * Move to next step
                 */
                UbiSetupDeviceViewModel.nextState(context)

                /**
                 * Done
                 */
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
            } catch (e: Exception) {
                // The loader is hidden before branching, so neither the settings prompt nor the
                // error dialog appears underneath it.
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
                when (e) {
                    is UbiError.BluetoothNotAvailable -> {
                        // The error builds its user-facing message from the context, using the
                        // permission name it was created with.
                        val message = e.message(context)
                        // Opens a Bluetooth settings request on the shared state that the screen
                        // passed to UbiOpenSettingsProviderModifier, so the screen shows the
                        // prompt with this message instead of the generic error dialog.
                        syncState.open(type = OpenSettingsType.Bluetooth, message = message)
                    }
                    else -> UbiApp.singleton.dialogEventDispatcher.showError(context, e)
                }
            }
        }

    }
}
