/*
 * Runs a step-by-step BLE diagnostic as a GATT callback, reporting each connection stage and the
 * device's replies to the user. Every handled event appends a line to the shared
 * DiagnoseDeviceStepUiViewModel.consoleStringState and writes the same text to ULog. The callback
 * shares three Ref.ObjectRef holders with DiagnoseDeviceStepUiContent. It fills the service and
 * characteristic holders when discovery succeeds, and closes the GATT client in the other holder
 * on disconnect. The content class then reads those holders to enable notifications and send
 * commands, so discovery must finish before either step can act.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat

import com.melrorio.android.iotconsole.services.utils.ULog

import java.util.UUID

import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

/**
 * Each holder is the same object the content class was given, so values set here are seen there at
 * once and the reverse.
 */
class DiagnoseDeviceStepUiBluetoothGattCallback(
    private val context: Context,
    private val bluetoothGatt: Ref.ObjectRef<BluetoothGatt?>,
    private val service: Ref.ObjectRef<BluetoothGattService?>,
    private val characteristic: Ref.ObjectRef<BluetoothGattCharacteristic?>
) : BluetoothGattCallback() {
    /**
     * Only CONNECTED and DISCONNECTED are handled, and the status code is not read, so any other
     * state passes without a console line.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                DiagnoseDeviceStepUiViewModel.consoleStringState.value += "ConnectGatt SUCCESS\n"
                ULog("DiagnoseDeviceUi2:ConnectGatt SUCCESS")
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                DiagnoseDeviceStepUiViewModel.consoleStringState.value += "onConnectionStateChange STATE_DISCONNECTED\n"
                ULog("DiagnoseDeviceUi2:onConnectionStateChange STATE_DISCONNECTED")
                // When BLUETOOTH_CONNECT is not granted, the method returns before close(), so the
                // client held in the shared holder stays open.
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // TODO: Consider calling
                    //    ActivityCompat#requestPermissions
                    // here to request the missing permissions, and then overriding
                    //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                    //                                          int[] grantResults)
                    // to handle the case where the user grants the permission. See the documentation
                    // for ActivityCompat#requestPermissions for more details.
                    return
                }
                // This closes the client that the ConnectGatt button stored in the shared holder;
                // the holder itself keeps the reference.
                bluetoothGatt.element?.close()
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // If the service is absent, getService gives null and the safe call leaves the
            // characteristic holder null too; enableNotifications and sendCommand then only log. A
            // failed discovery leaves both holders as they were.
            service.element = gatt.getService(UUID.fromString("000000ff-0000-1000-8000-00805f9b34fb"))
            characteristic.element = service.element?.getCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"))
            DiagnoseDeviceStepUiViewModel.consoleStringState.value += "Discover Services SUCCESS\n"
            ULog("DiagnoseDeviceUi2:Discover Services SUCCESS")
        }
    }

    /**
     * The characteristic parameter here shadows the constructor holder of the same name; only a
     * successful write is reported, and failures add no line.
     */
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            DiagnoseDeviceStepUiViewModel.consoleStringState.value += "SendCommand SUCCESS\n"
            ULog("DiagnoseDeviceUi2:SendCommand SUCCESS")
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)
        try {
            // Both outcomes of the MTU request are shown, unlike the write and descriptor
            // callbacks, which report success only.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                DiagnoseDeviceStepUiViewModel.consoleStringState.value += "RequestMtu SUCCESS \n"
                ULog("DiagnoseDeviceUi2:RequestMtu SUCCESS")
            } else {
                // Mtu请求失败
                DiagnoseDeviceStepUiViewModel.consoleStringState.value += "RequestMtu FAILURE\n"
                ULog("DiagnoseDeviceUi2:RequestMtu FAILURE")
            }
        } catch (se: SecurityException) {
            DiagnoseDeviceStepUiViewModel.consoleStringState.value += "设置Mtu:SecurityException\n"
            ULog("DiagnoseDeviceUi2:RequestMtu SecurityException")
        }
    }

    // 订阅通知成功回调
    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        super.onDescriptorWrite(gatt, descriptor, status)
        // This reports the descriptor write started by enableNotifications; after it, replies from
        // the device reach onCharacteristicChanged.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            DiagnoseDeviceStepUiViewModel.consoleStringState.value += "EnableNotifications SUCCESS\n"
            ULog("DiagnoseDeviceUi2:EnableNotifications SUCCESS")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        // The notified bytes are decoded as UTF-8. For bytes spelling "OK", the console gets
        // "SendCommand Response:OK"; a null value prints as "null" through the interpolation.
        val response = characteristic.value?.toString(Charsets.UTF_8)
        DiagnoseDeviceStepUiViewModel.consoleStringState.value += "SendCommand Response:$response\n"
        ULog("DiagnoseDeviceUi2:SendCommand Response:$response")
    }

}
