/*
 * Provides a callback that builds a CheckProtocol JSON command, echoes it to the console state and
 * to ULog, and sends its bytes through DiagnoseDeviceStepUi.sendCommand. The send uses the GATT
 * and characteristic held in the shared refs at the time the coroutine runs.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.melrorio.android.iotconsole.services.utils.ULog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class SendCheckProtocolAction(
    private val scope: CoroutineScope,
    private val bluetoothGatt: Ref.ObjectRef<BluetoothGatt?>,
    private val characteristic: Ref.ObjectRef<BluetoothGattCharacteristic?>,
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            // For example, the string is {"command":"CheckProtocol"} followed by a carriage
            // return.
            val sendString =
                JSONObject().put("command", "CheckProtocol").toString() + "\r"
            DiagnoseDeviceStepUiViewModel.consoleStringState.value = "SendCommand:$sendString\n"
            ULog("DiagnoseDeviceUi2:SendCommand:$sendString")
            // The command is sent only when both holders are non-null; otherwise it is echoed but
            // not sent.
            bluetoothGatt.element?.let { bluetoothGattTemp: BluetoothGatt ->
                characteristic.element?.let { characteristicTemp: BluetoothGattCharacteristic ->
                    DiagnoseDeviceStepUi.sendCommand(
                        bluetoothGattTemp,
                        characteristicTemp,
                        sendString.toByteArray()
                    )
                }
            }
        }
    }
}
