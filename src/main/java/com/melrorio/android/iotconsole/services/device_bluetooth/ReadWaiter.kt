package com.melrorio.android.iotconsole.services.device_bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import com.melrorio.android.iotconsole.services.utils.ULog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.takeWhile

/*
* Issues a characteristic read and then consumes peripheral value updates
* until a valid response comes back.
* */
class ReadWaiter(
    private val service: UbiDeviceBluetoothService,
    private val characteristic: BluetoothGattCharacteristic,
    private val onStateChange: suspend (String) -> Unit,
    private val responseString: Ref.ObjectRef<String?>
) {
    /*
    * Waits the response from the device.
    * Retries the characteristic read operation every second while the response is empty.
    * */
    suspend operator fun invoke() {
        ULog("Reading peripheral...")
        // The read is issued before collection starts. Its result arrives through
        // peripheralValueUpdate.
        service.bluetoothGatt?.readCharacteristic(characteristic)
        val filter = ReadResponseFilter(onStateChange, responseString, service, characteristic)
        // Ends when the filter returns false, leaving the result in responseString. Exceptions
        // thrown by the filter reach the caller.
        service.peripheralValueUpdate.values
            .takeWhile { filter(it) }
            .collect(ReadDiscardingCollector)
    }
}
