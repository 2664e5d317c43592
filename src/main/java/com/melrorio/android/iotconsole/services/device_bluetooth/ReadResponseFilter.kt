package com.melrorio.android.iotconsole.services.device_bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponse
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.utils.ULog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/*
* Each time a read is issued, this filter tests whether the value read is valid.
* If it is empty, the read is retried after one second; any other invalid value throws.
* The process waits for a valid response from the device.
* */
class ReadResponseFilter(
    private val onStateChange: suspend (String) -> Unit,
    private val responseString: Ref.ObjectRef<String?>,
    private val service: UbiDeviceBluetoothService,
    private val characteristic: BluetoothGattCharacteristic,
) {

    /**
     * Returns true to keep waiting for another update and false once a valid response is stored.
     * This is the contract takeWhile relies on.
     */
    suspend operator fun invoke(dataBlock: PeripheralDataBlock): Boolean {
        // Missing data gives null, which matches no branch below and so throws as a broken
        // response.
        val responseString = dataBlock.data?.let { String(it, Charsets.UTF_8) }
        onStateChange("Rx: $responseString")
        if (responseString != null && UbiDeviceResponse.testResponseStringIsValid(responseString)) {
            // The shared ref is the only output, so set it before stopping the flow.
            this.responseString.element = responseString
            return false
        } else {
            // Rest one second then try to read it again.
            when (responseString) {
                "" -> {
                    ULog("Wait 1s to next tick of read.")
                    delay(1000)
                    ULog("Reading peripheral...")
                    // With no GATT connection nothing is read, yet waiting continues.
                    service.bluetoothGatt?.readCharacteristic(characteristic)
                }
                else -> {
                    throw UbiError.BluetoothSendCommandFailed(
                        "Broken response "
                                + "$responseString"
                    )
                }
            }
            return true
        }
    }
}
