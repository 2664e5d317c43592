/*
 * Drives one Bluetooth LE peripheral from the phone's side. It scans for a device whose advertised
 * name matches a pattern, connects over GATT, asks for a larger MTU, discovers services, picks a
 * communicate mode, and then exchanges request and reply strings over one characteristic. The GATT
 * callback object turns platform callbacks into values on state flows and UbiEventFlow channels;
 * each suspend method starts a GATT operation and then waits on the matching flow under a timeout.
 * Connection state lives in the companion, so every instance shares it. connect must finish before
 * sendCommand, because the characteristic only exists after discovery, and the mode chosen during
 * connect decides whether replies come by read or by notify.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.ParcelUuid
import com.melrorio.android.iotconsole.extensions.withTimeout
import com.melrorio.android.iotconsole.property_wrapper.UbiEventFlow
import com.melrorio.android.iotconsole.services.UbiInjectService
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceRequest
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceRequestBuilder
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponse
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponseAsyncSequence
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.utils.ULog
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

/**
 * Holds at most one BluetoothGatt in bluetoothGatt: connect fills it, and disconnect and
 * checkBluetoothGatt close it and set it back to null.
 */
class UbiDeviceBluetoothService {

    companion object {
        /**
         * Created on the first getInstance call; every later call returns that same object.
         */
        private var instance: UbiDeviceBluetoothService? = null
        /**
         * Read by onConnectionStateChange when the link comes up, to build
         * PeripheralConnectState.Connected. As a lateinit property it must hold a value by then.
         */
        lateinit var peripheralInfo: PeripheralInfo

        /**
         * connect resets it to Pending, the GATT callback moves it to Connected or Disconnected,
         * and connect and disconnect poll it while they wait.
         */
        var peripheralConnectState: MutableStateFlow<PeripheralConnectState> = MutableStateFlow(
            PeripheralConnectState.Pending)

        fun getInstance(): UbiDeviceBluetoothService {
            ULog("UbiDeviceBluetoothService:getInstance:" + instance?.bluetoothGatt)
            if (instance==null) {
                instance = UbiDeviceBluetoothService()
            }
            return instance!!
        }
    }

    internal var bluetoothGatt: BluetoothGatt? = null
    /**
     * Used only to read the adapter's power state in requestPermission, checkState and
     * getStateString; scanning gets its adapter from BluetoothManager instead.
     */
    private val centralManager: BluetoothAdapter =  BluetoothAdapter.getDefaultAdapter()

    /**
     * All timeouts are in milliseconds: 3 s for the adapter, 30 s for a scan match, 10 s each for
     * connect, disconnect, discovery, MTU and writes, and 90 s for a reply by read or by notify.
     */
    private val AUTH_TIMEOUT = 3000L
    private val SCAN_TIMEOUT = 30000L
    private val CONNECT_TIMEOUT = 10000L
    private val DISCONNECT_TIMEOUT = 10000L
    private val DISCOVER_TIMEOUT = 10000L
    private val WRITE_TIMEOUT = 10000L
    private val NOTIFY_TIMEOUT = 90000L
    private val READ_TIMEOUT = 90000L

    /**
     * Starts as WriteRead and is overwritten by inferCommunicateMode during each connect;
     * sendCommand and waitResponse both branch on it.
     */
    private var communicateMode = UbiDeviceBluetoothCommunicateMode.WriteRead

    /**
     * setMTU resets it to Pending before each request, onMtuChanged sets the outcome, and setMTU
     * polls it.
     */
    private var peripheralSetMTUState: MutableStateFlow<PeripheralSetMTUState> = MutableStateFlow(PeripheralSetMTUState.Pending)

    /**
     * The scan callback fills it with each named device that advertises the service UUID, and
     * scanForRegEx takes the first one whose name matches.
     */
    internal val peripheralFound = UbiEventFlow<PeripheralInfo>()

    /**
     * Gets an all-null block each time a descriptor write succeeds; sendCommand waits on it after
     * enabling notifications.
     */
    private var peripheralWriteDescriptor = UbiEventFlow<PeripheralDataBlock>()

    /**
     * Gets the written characteristic and its value on each successful characteristic write;
     * writeRequest waits for the first one.
     */
    internal var peripheralWriteValue = UbiEventFlow<PeripheralDataBlock>()

    /**
     * Carries both read results and notifications, so waitResponseByRead and waitResponseByNotify
     * each take the next block from this same flow.
     */
    internal var peripheralValueUpdate = UbiEventFlow<PeripheralDataBlock>()

    /**
     * Gets one result per onServicesDiscovered call, with success set from the GATT status.
     */
    internal val peripheralDiscoverServices = UbiEventFlow<PeripheralDiscoverResult>()

    /**
     * Fixed UUIDs for the device's service and characteristic, and for the descriptor that
     * sendCommand writes ENABLE_NOTIFICATION_VALUE to.
     */
    class UbiDeviceBluetoothUUID {
        companion object {
            val Service: UUID = UUID.fromString("000000ff-0000-1000-8000-00805f9b34fb")
            val Characteristic: UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
            val Descriptor: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        }
    }

    constructor() {
    }

    /**
     * Each override only publishes to a flow or a state; the suspend methods wait on those flows,
     * never on the callbacks themselves.
     */
    private val bluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            ULog("UbiDeviceBluetoothService:onMtuChanged:" + status)
            try {
                // Any non-success status becomes Failure, which makes setMTU throw at once instead
                // of waiting out its timeout.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // MTU request succeeded.
                    peripheralSetMTUState.value = PeripheralSetMTUState.Success
                }
                else {
                    // MTU request failed.
                   peripheralSetMTUState.value = PeripheralSetMTUState.Failure(null)
                }
            }
            catch (e: SecurityException) {
                peripheralSetMTUState.value = PeripheralSetMTUState.Failure(null)
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            ULog("UbiDeviceBluetoothService:onConnectionStateChange:" + status + ":" + newState)
            // Only the fully connected and fully disconnected states change the flow. Connecting
            // and disconnecting are ignored, so the flow keeps its last value through them.
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    try {
                        // Builds Connected from the companion's peripheralInfo, not from the gatt
                        // argument.
                        peripheralConnectState.value = PeripheralConnectState.Connected(peripheralInfo)
                    }
                    catch (e: SecurityException) {
                        peripheralConnectState.value = PeripheralConnectState.Disconnected(null)
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    try {
                        // Keeps the GATT status as text; status 19, for example, gives
                        // "status:19", which connect then throws as its failure message.
                        peripheralConnectState.value = PeripheralConnectState.Disconnected(
                            "status:" + status)
                    } catch (e: SecurityException) {
                        peripheralConnectState.value = PeripheralConnectState.Disconnected(null)
                    }
                }
                else -> {

                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            ULog("UbiDeviceBluetoothService:onServicesDiscovered:" + status)
            // The result is sent from a coroutine on the main dispatcher, so it reaches
            // discoverForMelroRio after this callback has returned.
            CoroutineScope(Dispatchers.Main).launch {
                this@UbiDeviceBluetoothService.peripheralDiscoverServices.send(PeripheralDiscoverResult(status == BluetoothGatt.GATT_SUCCESS, null, null, null))
            }
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            super.onDescriptorWrite(gatt, descriptor, status)
            ULog("UbiDeviceBluetoothService:onDescriptorWrite:" + status)
            // Status 0 is GATT_SUCCESS. A failed descriptor write sends nothing, so sendCommand's
            // wait then runs until WRITE_TIMEOUT.
            if (status == 0) {
                var data = PeripheralDataBlock(null, null, null, null)
                peripheralWriteDescriptor.send(data)
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            ULog("UbiDeviceBluetoothService:onCharacteristicChanged")
            // Read now: the next notification overwrites the characteristic before the launch runs.
            val value = characteristic.value?.copyOf()
            CoroutineScope(Dispatchers.Main).launch {
                this@UbiDeviceBluetoothService.peripheralValueUpdate.send(
                    PeripheralDataBlock(null, characteristic, value, null))
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            ULog("UbiDeviceBluetoothService:onCharacteristicWrite:" + status)
            // A failed write sends nothing, so writeRequest waits until WRITE_TIMEOUT.
            if (status == 0) {
                try {
                    var data = PeripheralDataBlock(null, characteristic, characteristic?.getValue(), null)
                    peripheralWriteValue.send(data)
                } catch (e: Exception) {

                }
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            ULog("UbiDeviceBluetoothService:onCharacteristicRead:" + status)
            // A failed read sends nothing, leaving waitResponseByRead to wait until its timeout.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                CoroutineScope(Dispatchers.Main).launch {
                    this@UbiDeviceBluetoothService.peripheralValueUpdate.send(
                        PeripheralDataBlock(null, characteristic, characteristic?.value, null))
                }
            }
        }
    }

    /**
     * Delegates to scanForRegEx, so the scan, its timeout and its errors all follow that method.
     */
    suspend fun scanForVagueName(name: String, onStateChangeWithString: suspend (String) -> Unit): PeripheralInfo? {
        // The name is escaped, so it matches literally as a case-insensitive substring. For
        // example, "ws1" matches "MelroRio-WS1-0A".
        val regexPattern = ".*" + Regex.escape(name) + ".*"
        val regEx = Regex(regexPattern, RegexOption.IGNORE_CASE)
        return scanForRegEx(regEx, onStateChangeWithString)
    }

    /**
     * Returns null rather than throwing when there is no GATT, when discovery has not produced the
     * service, or when the service lacks the characteristic; sendCommand turns that null into an
     * error.
     */
    internal fun getMelroRioCharacteristic(): BluetoothGattCharacteristic? {
        try {
            val service = bluetoothGatt?.getService(UbiDeviceBluetoothUUID.Service)
            if (service == null) {
                return null
            }
            try {
                val characteristic = service.getCharacteristic(
                UbiDeviceBluetoothUUID.Characteristic)
                return characteristic
            } catch (e: Exception) {
                return null
            }
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Returns once onCharacteristicWrite reports success. The reply is awaited separately by
     * waitResponse.
     */
    private suspend fun writeRequest(characteristic: BluetoothGattCharacteristic, request: UbiDeviceRequest, onStateChange: suspend (String) -> Unit) {
        onStateChange("Writing request: ${request.toString()}")
        // The request goes out as its bytes with an end mark appended, in one writeCharacteristic
        // call.
        val dataWithEndMark = request.asDataWithEndMark()
        // WRITE_TYPE_DEFAULT selects a write with response.
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.setValue(dataWithEndMark)
        bluetoothGatt?.writeCharacteristic(characteristic)
        withTimeout(WRITE_TIMEOUT) {
            peripheralWriteValue.values.first()
        }
    }

    /**
     * The read starts inside the timeout block, so its time counts against timeout. Any block on
     * peripheralValueUpdate ends the wait, a notification included.
     */
    private suspend fun waitResponseByRead(characteristic: BluetoothGattCharacteristic, timeout: Long, onStateChange: suspend (String) -> Unit): UbiDeviceResponse {
        onStateChange("Waiting response by read.")
        var response: String = ""
        withTimeout(timeout) {
            bluetoothGatt?.readCharacteristic(characteristic)
            val block = peripheralValueUpdate.values.first()
            // A block with no data gives an empty string, so the result is an empty
            // UbiDeviceResponse rather than an error.
            response = String(block.data ?: ByteArray(0))
        }
        val ubiResponse = UbiDeviceResponse(response)
        return ubiResponse
    }

    /**
     * Starts no GATT operation; it only takes the next block on peripheralValueUpdate, which
     * onCharacteristicChanged fills once notifications are on.
     */
    private suspend fun waitResponseByNotify(timeout: Long, onStateChange: suspend (String) -> Unit): UbiDeviceResponse {
        try {
            onStateChange("Waiting response by notify.")
            var responseHeader: String = ""
            var response: String = ""
            withTimeout(timeout) {
                val block = peripheralValueUpdate.values.first()
                responseHeader = String(block.data ?: ByteArray(0))
                // The reply is the text of exactly one notification block.
                response = responseHeader
            }
            return UbiDeviceResponse(response)
        } catch (e: Exception) {
            // Any failure, timeout or otherwise, leaves as BluetoothSendCommandFailed with this
            // same message.
            throw UbiError.BluetoothSendCommandFailed("Wait response timeout. (by notify)")
        }
    }

    /**
     * Asks for a 512-byte MTU and waits for onMtuChanged through peripheralSetMTUState.
     */
    private suspend fun setMTU() {
        try {
            ULog("Set MTU.")
            // Reset first, so that a Success or Failure left from an earlier connection cannot end
            // this wait early.
            peripheralSetMTUState.value = PeripheralSetMTUState.Pending
            bluetoothGatt?.requestMtu(512)
            val timeoutTime = System.currentTimeMillis() + CONNECT_TIMEOUT
            withTimeout(CONNECT_TIMEOUT) {
                // Polls the state with no suspension in between. Both the withTimeout block and
                // the wall-clock check against timeoutTime bound the loop.
                do {
                    when (peripheralSetMTUState.value) {
                        is PeripheralSetMTUState.Success -> return@withTimeout
                        is PeripheralSetMTUState.Failure -> {
                            throw UbiError.BluetoothConnectFailed("PeripheralSetMTUState Failure")
                        }
                        is PeripheralSetMTUState.Pending -> {}
                    }
                } while (System.currentTimeMillis() < timeoutTime)
                throw UbiError.BluetoothConnectFailed("PeripheralSetMTUState Timeout")
            }
        } catch (e: SecurityException) {
            throw UbiError.BluetoothConnectFailed("SecurityException.")
        } catch (e: Exception) {
            // Other exceptions are rethrown as BluetoothConnectFailed with the message
            // "Exception.".
            throw UbiError.BluetoothConnectFailed("Exception.")
        }
    }

    /**
     * Returns the shared response flow after the reply has been added to it, so the caller reads
     * the reply from that flow, not from a return value.
     */
    suspend fun sendCommand(request: UbiDeviceRequest, onStateChange: suspend (String) -> Unit): MutableSharedFlow<UbiDeviceResponse> {
        // 1. check writable
        val melroRioCharacteristic = getMelroRioCharacteristic()
        if (melroRioCharacteristic == null) {
            throw UbiError.BluetoothSendCommandFailed("Characteristic disappeared?")
        }
        // 2. enable melrorio's characteristic
        if (communicateMode == UbiDeviceBluetoothCommunicateMode.WriteNotify) {
            // In notify mode, notifications are switched on and the descriptor is written for
            // every command, not once per connection.
            bluetoothGatt?.setCharacteristicNotification(melroRioCharacteristic, true)
            val descriptor = melroRioCharacteristic.getDescriptor(UbiDeviceBluetoothUUID.Descriptor)
            descriptor?.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // Unlike the other GATT calls here, this one needs bluetoothGatt to be non-null and
            // throws otherwise.
            bluetoothGatt!!.writeDescriptor(descriptor)
            withTimeout(WRITE_TIMEOUT) {
                // Each block from onDescriptorWrite has all fields null, so takeWhile stops at the
                // first one and collect returns. The wait lasts until one successful descriptor
                // write arrives or WRITE_TIMEOUT runs out.
                peripheralWriteDescriptor.values
                .takeWhile { it.peripheral != null || it.characteristic != null || it.data != null }
                .collect { _ ->
                    return@collect
                }
            }
        } else {
            // In read mode notifications are switched off, so replies come only from the explicit
            // read in waitResponseByRead.
            bluetoothGatt?.setCharacteristicNotification(melroRioCharacteristic, false)
        }
        // A collector of the shared sequence must only ever see this command's reply.
        UbiDeviceResponseAsyncSequence.sharedFlow.resetReplayCache()
        // 3. writeRequest
        writeRequest(melroRioCharacteristic, request, onStateChange)

        // 4. wait response
        val response = waitResponse(melroRioCharacteristic, onStateChange)
        // 5. append response to asyncSequence
        UbiDeviceResponseAsyncSequence.addResponse(response)
        return UbiDeviceResponseAsyncSequence.sharedFlow
    }

    /**
     * Waits for the device's next reply, by read or by notify as the communicate mode says.
     */
    internal suspend fun waitResponse(
        characteristic: BluetoothGattCharacteristic,
        onStateChange: suspend (String) -> Unit
    ): UbiDeviceResponse {
        // Any mode other than WriteNotify reads; WriteRead, for example, reads with READ_TIMEOUT
        // of 90 s.
        return if (communicateMode != UbiDeviceBluetoothCommunicateMode.WriteNotify) {
            waitResponseByRead(characteristic, READ_TIMEOUT, onStateChange)
        } else {
            waitResponseByNotify(NOTIFY_TIMEOUT, onStateChange)
        }
    }

    /**
     * 断开连接特定外围设备。
     * @param onStateChange 状态变化回调
     */
    suspend fun disconnect(onStateChange: suspend (String) -> Unit) {
        // Because close runs in finally, bluetoothGatt ends up null whether the wait succeeds or
        // times out.
        try {
            onStateChange("Disconnect from specified peripheral.")
            bluetoothGatt?.disconnect()
            val timeoutTime = System.currentTimeMillis() + DISCONNECT_TIMEOUT
            withTimeout(DISCONNECT_TIMEOUT) {
                // Waits until onConnectionStateChange reports Disconnected. A Disconnected state
                // already there from before also ends the wait at once.
                while (true) {
                    if (peripheralConnectState.value is PeripheralConnectState.Disconnected) {
                        break
                    }
                    if (System.currentTimeMillis() >= timeoutTime) {
                        // The message shows seconds: 10000 ms gives "Timeout after: 10.0 seconds".
                        throw CancellationException("Timeout after: ${((DISCONNECT_TIMEOUT).toDouble() / 1000.toDouble())} seconds")
                    }
                }
            }
        } finally {
            bluetoothGatt?.close()
            bluetoothGatt = null
        }
    }

    /**
     * 关闭并释放当前的 BluetoothGatt。
     * @param onStateChange 状态变化回调
     */
    suspend fun checkBluetoothGatt(onStateChange: suspend (String) -> Unit) {
        // If onStateChange throws, the GATT is left open and the method returns. Otherwise an open
        // GATT is closed and cleared without calling disconnect first and without touching
        // peripheralConnectState.
        try {
            onStateChange("check BluetoothGatt.")
        } catch (e: Exception) {
            return
        }
        try {
            if (bluetoothGatt != null)  {
                bluetoothGatt!!.close();
                bluetoothGatt = null;
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 连接特定外围设备。
     * @param peripheralInfo 外围设备信息
     * @param onStateChange 状态变化回调
     * @return 已连接的外围设备
     */
    suspend fun connect(
        peripheralInfo: PeripheralInfo,
        onStateChange: suspend (String) -> Unit
    ): PeripheralInfo? {
        try {
            onStateChange("Connect to specified peripheral.")

            // 检查连接状态
            if (peripheralConnectState.value is PeripheralConnectState.Connected) {
                throw UbiError.BluetoothConnectFailed("Already connected. Disconnect and retry.")
            }

            // 设置连接状态为Pending
            peripheralConnectState.value = PeripheralConnectState.Pending

            // 连接到外围设备
            val context = UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context
            // autoConnect false and LE transport request a direct connection to this one device.
            // If the peripheral has no bluetoothDevice or connectGatt returns null, the !! throws
            // and the catch below reports BluetoothConnectFailed.
            bluetoothGatt = peripheralInfo.bluetoothDevice?.connectGatt(context,
                false,
                bluetoothGattCallback,
                BluetoothDevice.TRANSPORT_LE
            )!!

            // 等待连接完成
            var connectedPeripheral: PeripheralInfo? = null
            val timeoutTime = System.currentTimeMillis() + CONNECT_TIMEOUT
            withTimeout(CONNECT_TIMEOUT) {
                // Spins on peripheralConnectState. It breaks once the callback sets Connected with
                // a peripheral, throws on Disconnected using its status text, and otherwise checks
                // timeoutTime.
                while (true) {
                    val state = peripheralConnectState.value

                    if (state is PeripheralConnectState.Connected) {
                        connectedPeripheral = state.peripheral
                        if (connectedPeripheral != null) {
                            break
                        }
                    } else if (state is PeripheralConnectState.Disconnected) {
                        throw UbiError.BluetoothConnectFailed(state.error ?: "")
                    } else {
                        if (System.currentTimeMillis() > timeoutTime) {
                            throw UbiError.BluetoothConnectFailed("Timeout after: ${CONNECT_TIMEOUT.toDouble() / 1000.0} seconds.")
                        }
                    }
                }
            }
            // The order matters. MTU first, then service discovery, and only then mode inference,
            // because getMelroRioCharacteristic returns null until services are discovered.
            setMTU()
            discoverForMelroRio(onStateChange)
            // Waits half a second between service discovery and mode inference.
            delay(500)
            inferCommunicateMode(connectedPeripheral, onStateChange)
            return connectedPeripheral
        } catch (e: Exception) {
            // Every failure in the whole sequence, including the already-connected check, MTU and
            // discovery, is reported with this one message.
            throw UbiError.BluetoothConnectFailed("No peripheral returned after connected.")
        }
    }

    /**
     * 推断设备支持的通信模式。
     * @param peripheralInfo 外围设备信息
     * @param onStateChange 状态变化回调
     */
    private suspend fun inferCommunicateMode(
        peripheralInfo: PeripheralInfo?,
        onStateChange: suspend (String) -> Unit
    ) {
        // Worked cases: properties without the notify bit choose WriteRead at once. Properties
        // with the bit, or properties that cannot be read, set WriteNotify and send a
        // checkProtocol command; only if that command fails, or no peripheral was given, does the
        // mode fall back to WriteRead.
        try {
            onStateChange("Infering communication mode...")
            // 检查特征的属性
            val melroRioCharacteristic = getMelroRioCharacteristic()
            val properties = try {
                melroRioCharacteristic?.properties
            } catch (e: Exception) {
                null
            }
            if (properties != null && (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                communicateMode = UbiDeviceBluetoothCommunicateMode.WriteRead
            } else {
                // Set before sending, because sendCommand picks its descriptor setup and its reply
                // wait from communicateMode.
                communicateMode = UbiDeviceBluetoothCommunicateMode.WriteNotify
                val checkUbiDeviceRequest = UbiDeviceRequestBuilder.checkProtocol()
                try {
                    if (peripheralInfo != null) {
                        // The returned flow is not read here; only whether the command succeeds or
                        // throws decides the mode.
                        sendCommand(checkUbiDeviceRequest, onStateChange)
                        communicateMode = UbiDeviceBluetoothCommunicateMode.WriteNotify
                    } else {
                        communicateMode = UbiDeviceBluetoothCommunicateMode.WriteRead
                    }
                } catch (e: Exception) {
                    communicateMode = UbiDeviceBluetoothCommunicateMode.WriteRead
                }
            }
            onStateChange("Communication mode set to : ${communicateMode.toString()}")
        } catch (e: Exception) {
            // Any error during inference leaves the mode at WriteRead.
            communicateMode = UbiDeviceBluetoothCommunicateMode.WriteRead
            onStateChange("Communication mode set to : ${communicateMode.toString()}")
        }
    }

    private suspend fun discoverForMelroRio(onStateChange: suspend (String) -> Unit) {
        try {
            onStateChange("Discovering MelroRio svcs/chars/descs...")
            // Returns once one result arrives on peripheralDiscoverServices with success. The
            // three progress messages below all follow from that one success flag.
            bluetoothGatt?.discoverServices()
            val result = withTimeout(DISCOVER_TIMEOUT) {
                peripheralDiscoverServices.values.first()
            }
            if (!result.success) {
                throw UbiError.BluetoothDiscoverFailed("Service not found.")
            }
            onStateChange("MelroRio services found.")
            onStateChange("MelroRio characteristics found.")
            onStateChange("MelroRio descriptors passed.")
            return
        } catch (e: Exception) {
            // Any error, a timeout included, becomes BluetoothDiscoverFailed.
            throw UbiError.BluetoothDiscoverFailed("Service not found.")
        }
    }

    /**
     * 异步扫描广播信号，返回第一个名字符合正则的外围设备。
     * @param regEx 正则表达式，用于匹配外围设备的名称
     * @param onStateChangeWithString 状态变化回调
     * @return 第一个符合正则的外围设备信息
     */
    private suspend fun scanForRegEx(
        regEx: Regex,
        onStateChangeWithString: suspend (String) -> Unit
    ): PeripheralInfo? {

        onStateChangeWithString("Start scan for $regEx.")
        val context = UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context

        // No adapter or no LE scanner gives IllegalStateException before any scan starts.
        val bluetoothAdapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        val scanner: BluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
            ?: throw IllegalStateException("Bluetooth LE scanning is not supported on this device.")

        // Runs for each advertisement. Filtering here is only by name presence and service UUID;
        // matching against the pattern happens in the wait below.
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                super.onScanResult(callbackType, result)
                try {
                    if (result == null) {
                        return
                    }
                    if (result.device?.name.isNullOrEmpty()) {
                        return
                    }
                    // Only advertisements that list the MelroRio service UUID are forwarded. Unnamed
                    // devices are already dropped above.
                    if (result.scanRecord?.serviceUuids?.contains(ParcelUuid(UbiDeviceBluetoothUUID.Service)) != true) {
                        return
                    }
                    peripheralFound.send(PeripheralInfo(result.device))
                } catch (e: SecurityException) {

                }
            }
            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)

            }
        }

        try {
            scanner.startScan(scanCallback)
            onStateChangeWithString("Waiting ble scan result...")

            var result: PeripheralInfo? = null

            withTimeout(SCAN_TIMEOUT) {
                // Takes the first forwarded device whose name the pattern finds anywhere in it,
                // which ends the wait.
                result = peripheralFound.values.first { value ->
                    regEx.find(value.bluetoothDevice?.name ?: "") != null
                }
            }
            return result

        } catch (e: SecurityException) {
             // A SecurityException from starting the scan or from the wait becomes AsyncCancelled.
             throw UbiError.AsyncCancelled

        } catch (e: Exception) {

            // Cancellation passes through unchanged; every other failure becomes
            // BluetoothTargetNotFound.
            if (e is CancellationException) { throw e }
            throw UbiError.BluetoothTargetNotFound
        } finally {
            onStateChangeWithString("Stop scan.")
            // The scan is stopped on every exit, success or failure, so the callback stops
            // forwarding devices.
            scanner.stopScan(scanCallback)
        }
    }

    /**
     * 请求蓝牙权限。
     * @param onStateChangeWithString 状态变化回调
     */
    suspend fun requestPermission(onStateChangeWithString: suspend (String) -> Unit) {
        // Asks the user for nothing. It waits up to AUTH_TIMEOUT for the adapter to report
        // STATE_ON and returns as soon as it does.
        onStateChangeWithString("Requesting permission...")
        val timeoutTime = System.currentTimeMillis() + AUTH_TIMEOUT
        withTimeout(AUTH_TIMEOUT) {
            while (true) {
                if (centralManager.state == BluetoothAdapter.STATE_ON) {
                    break
                }
                else if (System.currentTimeMillis() >= timeoutTime) {
                    // This message is in milliseconds, 3000.0 for the 3 s limit, unlike the
                    // seconds in disconnect's message.
                    throw CancellationException("Timeout after: ${(AUTH_TIMEOUT).toDouble()} milliseconds")
                }
            }
        }
    }

    internal fun checkState(): Boolean {
        // The same test that requestPermission waits for, checked once without waiting.
        return centralManager.state == BluetoothAdapter.STATE_ON
    }

    internal fun getStateString(): String {
        val state = centralManager.state
        // Maps the four known adapter states to fixed strings; any other value falls through to
        // "future unknown".
        when (state) {
            BluetoothAdapter.STATE_OFF -> return "state_off"
            BluetoothAdapter.STATE_ON -> return "state_on"
            BluetoothAdapter.STATE_TURNING_ON -> return "state_turning_on"
            BluetoothAdapter.STATE_TURNING_OFF -> return "state_turning_off"
        }
        return "future unknown"
    }
}
