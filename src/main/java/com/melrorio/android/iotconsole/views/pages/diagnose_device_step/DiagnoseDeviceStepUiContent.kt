/*
 * Builds a Compose screen whose buttons drive one BLE session by hand: scan, connect, discover
 * services, enable notifications, request MTU, send a command, disconnect. The class keeps the
 * scanned device itself. The GATT client and the characteristic sit in Ref.ObjectRef holders
 * shared with DiagnoseDeviceStepUiBluetoothGattCallback, which reports each asynchronous result
 * and fills the characteristic after discovery. The intended order is Scan, ConnectGatt,
 * DiscoverServices, then EnableNotifications or RequestMtu, then SendCommand. A step whose holder
 * is still null only logs or does nothing. Each button runs its action in the given coroutine
 * scope, and all output is shown in the read-only log field at the bottom.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.Text
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.services.utils.ULog
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

/**
 * scanResultSN is both the SN text field's state and the place the scan writes the matched device
 * name.
 */
@SuppressLint("MissingPermission")
class DiagnoseDeviceStepUiContent(
    private val scanResultSN: MutableState<String>,
    private val colors: TextFieldColors,
    private val ui: DiagnoseDeviceStepUi,
    private val scope: CoroutineScope,
    private val context: Context,
    private val bluetoothGatt: Ref.ObjectRef<BluetoothGatt?>,
    private val bluetoothGattCallback: DiagnoseDeviceStepUiBluetoothGattCallback,
    private val characteristic: Ref.ObjectRef<BluetoothGattCharacteristic?>,
    private val logData: State<String>,
) {

    // 定义通知描述符的 UUID
    private val DESCRIPTOR_NOTIFY = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    // 扫描到的设备
    private var scannedDevice: BluetoothDevice? = null

    // 开始 BLE 扫描
    @SuppressLint("MissingPermission")
    private fun startBleScan(context: Context) {
        // A new scan callback and a new stop timer are created on each call, so repeated Scan taps
        // run separate scans.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        val bluetoothLeScanner: BluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner

        // 定义回调
        val scanCallback = object : ScanCallback() {
            @SuppressLint("MissingPermission")
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device
                // The first result whose name starts with "BT_" wins. For example, a device named
                // "BT_1234" stops the scan, becomes scannedDevice, and shows "BT_1234" in the SN
                // field; unnamed devices are skipped.
                if (device.name != null && device.name.startsWith("BT_")) {
                    ULog("DiagnoseDeviceUi2:Found device: ${device.name}, ${device.uuids}, $device")
                    ULog("DiagnoseDeviceUi2:result:${result.toString()}")
                    // Stopping with this, the same callback instance passed to startScan, ends
                    // this particular scan.
                    bluetoothLeScanner.stopScan(this)
                    scannedDevice = device
                    scanResultSN.value = device.name
                }
            }
        }

        ULog("DiagnoseDeviceUi2:BLE 扫描开始")
        // 开始扫描
        bluetoothLeScanner.startScan(scanCallback)


        // 10秒后停止扫描
        Handler(Looper.getMainLooper()).postDelayed({
            // This stop is issued even if a match already stopped the scan.
            bluetoothLeScanner.stopScan(scanCallback)
            ULog("DiagnoseDeviceUi2:BLE 扫描结束")
        }, 10000)
    }

    // 订阅通知
    @SuppressLint("MissingPermission")
    private fun enableNotifications() {
        // Both the connected client and the discovered characteristic are needed. The
        // characteristic exists only after onServicesDiscovered has found it.
        bluetoothGatt.element?.let { mGatt ->
            characteristic.element?.let {
                // setCharacteristicNotification only enables delivery on the phone side; writing
                // the descriptor below asks the device to send notifications.
                mGatt.setCharacteristicNotification(it, true)
                ULog("DiagnoseDeviceUi2:订阅通知中")
                val descriptor = it.getDescriptor(DESCRIPTOR_NOTIFY)
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                // The result of this write arrives in onDescriptorWrite as "EnableNotifications
                // SUCCESS".
                mGatt.writeDescriptor(descriptor)
            } ?: run {
                ULog("DiagnoseDeviceUi2:订阅通知，未发现Characteristic")
            }
        } ?: run {
            ULog("DiagnoseDeviceUi2:订阅通知，未连接到Gatt")
        }
    }

    // 发送指令
    @SuppressLint("MissingPermission")
    private fun sendCommand() {
        ULog("DiagnoseDeviceUi2:sendCommand: ${scanResultSN.value}, ${characteristic.element}, ${
            DiagnoseDeviceStepUiViewModel.consoleStringState.value.substringAfterLast("\n")
        }")

        // Without a discovered characteristic, nothing is sent and only "sending2" is logged.
        characteristic.element?.apply {
            ULog("DiagnoseDeviceUi2:sendCommand:19")
            val command =
                "S -1\r\n"
            ULog("DiagnoseDeviceUi2:sendCommand2:$command")
            // trim() drops the trailing CR LF, so the console shows "指令:S -1" while the device
            // receives "S -1\r\n".
            DiagnoseDeviceStepUiViewModel.consoleStringState.value += "指令:${command.trim()}\n"
            value = command.toByteArray(Charsets.UTF_8) // 设置字节数组值
            // The bytes set on the characteristic just above are what this write sends; success is
            // reported in onCharacteristicWrite, and the reply comes back as a notification.
            bluetoothGatt.element?.writeCharacteristic(this)
            ULog("DiagnoseDeviceUi2:sending1")
        } ?: run {
            ULog("DiagnoseDeviceUi2:sending2")
        }
    }


    // 断开连接
    @SuppressLint("MissingPermission")
    private fun disconnect() {
        // The client is not closed here; the callback closes it when STATE_DISCONNECTED arrives.
        bluetoothGatt.element?.disconnect() ?: run {
            ULog("DiagnoseDeviceUi2:disconnect: 无已连接设备")
        }
    }

    /**
     * Calling the instance with the scaffold's padding draws the whole screen in one scrollable
     * column.
     */
    @Composable
    operator fun invoke(innerPaddings: PaddingValues) = Column(
        modifier = Modifier
            .padding(innerPaddings)
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Editing this field changes only the displayed text; ConnectGatt uses scannedDevice from
        // the scan, not this value.
        TextField(
            value = scanResultSN.value,
            onValueChange = { scanResultSN.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("SN") },
            colors = colors,
        )

        ui.UbiButton(
            modifier = Modifier
                .padding(10.dp)
                .fillMaxHeight(),
            text = "Scan",
            enabled = true,
            onClick = {
                scope.launch {
                    startBleScan(context)
                }
            })

        ui.UbiButton(
            modifier = Modifier
                .padding(10.dp)
                .fillMaxHeight(),
            text = "ConnectGatt",
            enabled = true,
            onClick = {
                scope.launch {
                    // 连接到 GATT 服务器
                    bluetoothGatt.element?.close()
                    // Any earlier client is closed first. If no device has been scanned, the safe
                    // call stores null, and later steps find no client. autoConnect is false, and
                    // events go to the shared callback.
                    bluetoothGatt.element = scannedDevice?.connectGatt(
                        context, false, bluetoothGattCallback
                    )
                }
            })

        ui.UbiButton(
            modifier = Modifier
                .padding(10.dp)
                .fillMaxHeight(),
            text = "DiscoverServices",
            enabled = true,
            onClick = {
                scope.launch {
                    // Discovery is asynchronous; the service and characteristic holders are filled
                    // only when onServicesDiscovered succeeds.
                    bluetoothGatt.element?.discoverServices()
                }
            })

        ui.UbiButton(
            modifier = Modifier
                .padding(10.dp)
                .fillMaxHeight(),
            text = "EnableNotifications",
            enabled = true,
            onClick = {
                scope.launch {
                    enableNotifications()
                }
            })

        ui.UbiButton(
            modifier = Modifier
                .padding(10.dp)
                .fillMaxHeight(),
            text = "RequestMtu",
            enabled = true,
            onClick = {
                scope.launch {
                    // The MTU request's outcome, success or failure, is reported in onMtuChanged.
                    bluetoothGatt.element?.requestMtu(247)
                }
            })

        ui.UbiButton(
            modifier = Modifier
                .padding(10.dp)
                .fillMaxHeight(),
            text = "SendCommand",
            enabled = true,
            onClick = {
                scope.launch {
                    // To get a reply in the console, the characteristic must already be discovered
                    // and notifications enabled.
                    sendCommand()
                }
            })

        ui.UbiButton(
            modifier = Modifier
                .padding(10.dp)
                .fillMaxHeight(),
            text = "Disconnect",
            enabled = true,
            onClick = {
                scope.launch {
                    disconnect()
                }
            })

        // onValueChange ignores input, so this field only displays logData and cannot be edited by
        // typing.
        TextField(
            value = logData.value,
            onValueChange = {},
            modifier = Modifier
                .padding(start = 10.dp, end = 10.dp)
                .fillMaxWidth()
                .border(
                    BorderStroke(1.dp, colorResource(R.color.melroRioBorderColor)),
                    shape = RoundedCornerShape(8.dp)
                ),
            colors = TextFieldDefaults.textFieldColors(
                textColor = UbiAppStyle.styleSheet.melroRioTextColor,
                backgroundColor = Color.Transparent,
                cursorColor = colorResource(R.color.melroRioBlueColor),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent,
            )
        )
    }
}
