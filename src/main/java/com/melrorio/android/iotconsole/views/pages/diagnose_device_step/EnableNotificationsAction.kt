/*
 * Enables notifications for a characteristic over a GATT connection, both read from shared Ref
 * holders, after resetting the console text and logging the start.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.melrorio.android.iotconsole.services.utils.ULog
import kotlin.jvm.internal.Ref

suspend fun enableNotificationsAction(
    characteristic: Ref.ObjectRef<BluetoothGattCharacteristic?>,
    bluetoothGatt: Ref.ObjectRef<BluetoothGatt?>,
    context: Context
) {

    DiagnoseDeviceStepUiViewModel.consoleStringState.value = "EnableNotifications Start\n"
    ULog("DiagnoseDeviceUi2:EnableNotifications Start")



    // Both holders must be non-null; if either is empty, the call only logs and returns.
    characteristic.element?.let { characteristic ->
        bluetoothGatt.element?.let { gatt ->
            DiagnoseDeviceStepUi.enableNotifications(context, gatt, characteristic)
        }
    }
}
