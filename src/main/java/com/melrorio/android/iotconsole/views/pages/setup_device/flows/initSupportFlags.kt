/*
 * Fills the setup screen's support flags from the product named by the scanned QR code, then picks
 * the setup method. Each flag is written before the method choice reads the Bluetooth and AP
 * flags, so that order must hold. The method already chosen is read from the shared form in
 * UbiSetupDeviceViewModel.currentFlowDataForm, and only the passed-in state is written.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceMethod

suspend fun initSupportFlags(
    context: Context,
    qrcode: State<UbiQRCode>,
    isSupportBluetoothSetup: MutableState<Boolean>,
    isSupportAPSetup: MutableState<Boolean>,
    isSupportDeviceNetworkModeWiFi: MutableState<Boolean>,
    isSupportDeviceNetworkModeEthernet: MutableState<Boolean>,
    isSupportDeviceNetworkModeSIMCard: MutableState<Boolean>,
    isSupportDeviceNetworkModeSIMCardAutoConfig: MutableState<Boolean>,
    setupMethod: MutableState<SetupDeviceMethod>
) {
    // Bluetooth support comes from the product alone, with no test-device override.
    isSupportBluetoothSetup.value = qrcode.value.productId(context).isSupportBluetoothSetup

    // A test device gets AP and every network mode, whatever its product flags say.
    isSupportAPSetup.value =
        qrcode.value.productId(context)
            .isSupportAPSetup || qrcode.value.isTestDevice(context)

    isSupportDeviceNetworkModeWiFi.value =
        qrcode.value.productId(context)
            .isSupportDeviceNetworkModeWiFi || qrcode.value.isTestDevice(context)
    isSupportDeviceNetworkModeEthernet.value =
        qrcode.value.productId(context)
            .isSupportDeviceNetworkModeEthernet || qrcode.value.isTestDevice(context)
    isSupportDeviceNetworkModeSIMCard.value =
        qrcode.value.productId(context)
            .isSupportDeviceNetworkModeSIMCard || qrcode.value.isTestDevice(context)

    // The auto-config check alone also takes the context.
    isSupportDeviceNetworkModeSIMCardAutoConfig.value =
        qrcode.value.productId(context)
            .isSupportDeviceNetworkModeSIMCardAutoConfig(context) || qrcode.value.isTestDevice(context)

    // Keep the method already chosen in the form if the device supports it, otherwise prefer BLE, then AP
    setupMethod.value =
        if (UbiSetupDeviceViewModel.currentFlowDataForm.setupMethod == SetupDeviceMethod.BLE && isSupportBluetoothSetup.value
        ) {
            SetupDeviceMethod.BLE
        } else if (UbiSetupDeviceViewModel.currentFlowDataForm.setupMethod == SetupDeviceMethod.AP && isSupportAPSetup.value
        ) {
            SetupDeviceMethod.AP
        } else if (isSupportBluetoothSetup.value) {
            SetupDeviceMethod.BLE
        } else if (isSupportAPSetup.value) {
            SetupDeviceMethod.AP
        } else {
            // Reached only when neither BLE nor AP is supported. A test device never lands here,
            // because its AP flag is always true.
            SetupDeviceMethod.NO_COMMUNICATION_WITH_DEVICE
        }

}
