/*
 * Provides a callback that, in a launched coroutine, writes a start line to the console state and
 * passes a message to ULog. It then asks the shared GATT, if one is held, for an MTU of 512 bytes.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import com.melrorio.android.iotconsole.services.utils.ULog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RequestMtuAction(
    private val scope: CoroutineScope,
    private val bluetoothGatt: Ref.ObjectRef<BluetoothGatt?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            DiagnoseDeviceStepUiViewModel.consoleStringState.value = "RequestMtu Start\n"
            ULog("DiagnoseDeviceUi2:RequestMtu Start")
            // A null holder skips the request, and the boolean that requestMtu returns is ignored.
            @SuppressLint("MissingPermission")
            bluetoothGatt.element?.requestMtu(512)
        }
    }
}
