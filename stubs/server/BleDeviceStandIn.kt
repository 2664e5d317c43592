// Stand-in for a device's Bluetooth LE link (used by the tests, over Robolectric's Bluetooth shadows):
// a peripheral that advertises its name with service 000000ff-..., offers characteristic ff01 (with
// its 2902 descriptor) and accepts an MTU of 512; a JSON command written to ff01 and ended by "\r"
// goes to the DeviceStandIn, whose replies come back one by one by notification (or, without the
// notify property, as read values).
package stubs.server

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanRecord
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

class BleDeviceStandIn(
    private val device: DeviceStandIn,
    val name: String,
    private val notify: Boolean = true,
    address: String = "00:11:22:33:44:55",
) {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    val bluetoothDevice = adapter.getRemoteDevice(address)
    /** The MTU the central asked for on the last connection. */
    @Volatile var mtu: Int = 23
        private set
    /** Whether the central has switched notifications on (written the 2902 descriptor) on the last connection. */
    @Volatile var subscribed: Boolean = false
        private set
    private val main = Handler(Looper.getMainLooper())

    /** Switches the phone's Bluetooth on and starts advertising. */
    fun start(): BleDeviceStandIn {
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setState(BluetoothAdapter.STATE_ON)
        Shadow.extract<ShadowBluetoothDevice>(bluetoothDevice).apply {
            setName(name)
            setGattConnectionInterceptor { gatt -> accept(gatt) }
        }
        val scanner = adapter.bluetoothLeScanner
        Shadow.extract<ShadowBluetoothLeScanner>(scanner).addScanResult(advertisement())
        return this
    }

    /** One advertisement: flags, the complete 16-bit service list (0x00ff) and the complete local name. */
    private fun advertisement(): ScanResult {
        val nameBytes = name.toByteArray()
        val bytes = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0xff.toByte(), 0x00, (nameBytes.size + 1).toByte(), 0x09) + nameBytes
        return ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(bytes), -50, SystemClock.elapsedRealtimeNanos())
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val properties = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ or
            (if (notify) BluetoothGattCharacteristic.PROPERTY_NOTIFY else 0)
        val characteristic = BluetoothGattCharacteristic(CHARACTERISTIC, properties,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        characteristic.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(characteristic)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(characteristic)

        val app = shadow.gattCallback
        val pending = ByteArrayOutputStream()
        // The peripheral's side of the link: it sees what the central writes and answers it.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                this@BleDeviceStandIn.mtu = minOf(mtu, MAX_MTU)
                app.onMtuChanged(g, this@BleDeviceStandIn.mtu, status)
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                subscribed = d.uuid == CCCD
                app.onDescriptorWrite(g, d, status)
            }
            @Deprecated("framework") override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = app.onCharacteristicRead(g, c, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val written = c.value ?: ByteArray(0)
                app.onCharacteristicWrite(g, c, status)
                pending.write(written)
                val text = pending.toString(Charsets.UTF_8)
                if (!text.contains('\r')) return
                pending.reset()
                val replies = device.answer(text.substringBefore('\r').trim())
                thread(isDaemon = true, name = "ble-device") {
                    for (reply in replies) {
                        Thread.sleep(DeviceStandIn.REPLY_GAP_MS)
                        // One ATT value holds at most MTU - 3 bytes: a longer reply leaves in pieces.
                        for (piece in reply.toString().toByteArray().asList().chunked(mtu - 3)) {
                            val value = piece.toByteArray()
                            main.post {
                                c.value = value
                                if (notify) app.onCharacteristicChanged(g, c, value) else shadow.readIncomingCharacteristic(c)
                            }
                        }
                    }
                }
            }
        })
        // The link comes up a moment after connectGatt returns, on another thread (as the phone's
        // Bluetooth stack reports it on a binder thread).
        thread(isDaemon = true, name = "ble-connect") {
            Thread.sleep(CONNECT_DELAY_MS)
            shadow.notifyConnection(bluetoothDevice.address)
        }
    }

    companion object {
        const val MAX_MTU = 512
        const val CONNECT_DELAY_MS = 100L
        val SERVICE: UUID = UUID.fromString("000000ff-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC: UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
