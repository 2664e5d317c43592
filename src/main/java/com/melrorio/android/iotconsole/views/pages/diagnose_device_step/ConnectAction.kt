/*
 * Starts a GATT connection to the device that the scan step left in ui.device, as a no-argument
 * function a UI control can call. Each call resets the shared console text, logs the start, then
 * passes the context, the GATT holder and the callback to
 * DiagnoseDeviceStepUi.startBluetoothOperation.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.melrorio.android.iotconsole.services.utils.ULog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConnectAction(
    private val scope: CoroutineScope,
    private val ui: DiagnoseDeviceStepUi,
    private val context: Context,
    private val bluetoothGatt: Ref.ObjectRef<BluetoothGatt?>,
    private val bluetoothGattCallback: DiagnoseDeviceStepUiBluetoothGattCallback
) : () -> Unit {
    override fun invoke() {
        scope.launch {

            DiagnoseDeviceStepUiViewModel.consoleStringState.value = "ConnectGatt Start\n"
            ULog("DiagnoseDeviceUi2:ConnectGatt Start")

            // If no device was scanned, the coroutine ends after the log and nothing connects.
            ui.device?.let { device: BluetoothDevice ->
                DiagnoseDeviceStepUi.startBluetoothOperation(
                    context,
                    bluetoothGatt,
                    bluetoothGattCallback,
                    device
                )
            }


        }
    }
}
