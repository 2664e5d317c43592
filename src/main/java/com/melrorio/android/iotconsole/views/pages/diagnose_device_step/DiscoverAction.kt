/*
 * Starts GATT service discovery on whatever connection the shared holder contains, after resetting
 * the console text and logging the start.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import android.bluetooth.BluetoothGatt
import com.melrorio.android.iotconsole.services.utils.ULog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DiscoverAction(
    private val scope: CoroutineScope,
    private val bluetoothGatt: Ref.ObjectRef<BluetoothGatt?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {

            DiagnoseDeviceStepUiViewModel.consoleStringState.value = "DiscoverServices Start\n"
            ULog("DiagnoseDeviceUi2:DiscoverServices Start")

            // The element is read when the coroutine runs, so a connection stored after this
            // object was built is still used; a null element skips discovery.
            val gatt = bluetoothGatt.element
            gatt?.discoverServices()
        }
    }
}
