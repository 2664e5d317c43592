/*
 * Provides a callback that, in a launched coroutine, writes a disconnect line to the console state
 * and passes a message to ULog. It then disconnects the shared GATT if one is held and clears the
 * holder.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import com.melrorio.android.iotconsole.services.utils.ULog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DisconnectAction(
    private val scope: CoroutineScope,
    private val bluetoothGatt: Ref.ObjectRef<BluetoothGatt?>
) :
    () -> Unit {
    override fun invoke() {
        scope.launch {
            DiagnoseDeviceStepUiViewModel.consoleStringState.value = "disconnect\n"
            ULog("DiagnoseDeviceUi2:disconnect")
            @SuppressLint("MissingPermission")
            bluetoothGatt.element?.disconnect()
            // Clearing the shared holder makes the other actions' null-safe calls skip the GATT
            // from here on.
            bluetoothGatt.element = null
        }
    }
}
