/*
 * Builds a Compose page that scans for a Bluetooth LE device by advertised name, connects to it
 * over GATT and shows its notifications as console text. The Diagnose button runs scanForRegEx,
 * which starts a scan, waits under withTimeout for a device whose name matches a regex and then
 * stops the scan, and startBluetoothOperation connects to that device with the remembered
 * callback. Once connected, the callback discovers services, keeps the first characteristic that
 * can notify in a remembered holder and turns on its notifications, and each notification is
 * appended to the view model's console state. The Send button writes to that same characteristic,
 * and the last button copies the shown console text to the clipboard.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.withTimeout
import com.melrorio.android.iotconsole.property_wrapper.UbiEventFlow
import com.melrorio.android.iotconsole.services.UbiInjectService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import java.util.UUID
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class DiagnoseDeviceStepUi {
    /**
     * Set by the Diagnose button to the last device the scan matched; it stays null until a scan
     * succeeds.
     */
    internal var device: BluetoothDevice? = null
    /**
     * Carries scan results from the ScanCallback in scanForRegEx to the first { } that waits on
     * its values, so the callback thread and the suspended scan never touch each other directly.
     */
    internal val peripheralFound = UbiEventFlow<BluetoothDevice>()
    @Composable
    fun Compose(onNavigateBack: () -> Unit) {
        val context = LocalContext.current
        val coroutineScope = rememberCoroutineScope()
        val scaffoldState = rememberScaffoldState()
        // Remembered, so the connection found by one composition is still there for the buttons
        // after the console text recomposes the page.
        val bluetoothGatt = remember { Ref.ObjectRef<BluetoothGatt?>() }
        val bleService = remember { Ref.ObjectRef<BluetoothGattService?>() }
        // Filled only by onServicesDiscovered; until then it is null and the Send button does
        // nothing.
        val bleCharacteristic = remember { Ref.ObjectRef<BluetoothGattCharacteristic?>() }
        // Delegated through getValue and setValue, so typing writes back to the view model's
        // state; the text only decides whether Diagnose is enabled and is not passed to the scan.
        var serialNumberText by DiagnoseDeviceStepUiViewModel.serialNumber
        // The empty initial value keeps the console blank until the flow emits its first string.
        val readConsoleText by DiagnoseDeviceStepUiViewModel.consoleString.collectAsState(
            initial = ""
        )
        
        // Remembered, so one callback instance serves every recomposition and the connection
        // started with it keeps reporting to the same holders.
        val callback = remember { object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // Disconnects and other states are ignored, so a dropped link leaves the stored
                // gatt, service and characteristic as they were.
                if (newState != BluetoothProfile.STATE_CONNECTED) {
                    return
                }
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
                // Uses the client stored by startBluetoothOperation rather than the gatt argument;
                // if the holder is still null, service discovery is not started.
                bluetoothGatt.element?.discoverServices()
            }
            
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    return
                }
                // Use the first characteristic that can notify
                val service = gatt.services.firstOrNull { service ->
                    service.characteristics.any {
                        it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
                    }
                } ?: return
                // first cannot throw here, because the service was picked only when any of its
                // characteristics passed this same test.
                val characteristic = service.characteristics.first {
                    it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
                }
                bleService.element = service
                bleCharacteristic.element = characteristic
                // The service and characteristic are stored before notifications are enabled, so
                // Send can write once discovery has finished even if notifications are never
                // turned on.
                enableNotifications(context, gatt, characteristic)
            }

            // Each notification from the device is added to the console.
            @Deprecated("Deprecated in Java")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                // If the characteristic holds no value, the string template below writes the text
                // null on its own line.
                val response = characteristic.value?.toString(Charsets.UTF_8)
                // Read, append and write back in one expression; the newline keeps each
                // notification on its own console line.
                DiagnoseDeviceStepUiViewModel.consoleStringState.value += "$response\n"
            }
        } }
        
        val textFieldColors = TextFieldDefaults.textFieldColors(
            textColor = UbiAppStyle.styleSheet.melroRioTextColor,
            backgroundColor = Color.Transparent,
            cursorColor = colorResource(id = R.color.melroRioBlueColor), // Set the desired cursor color here
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent
        )
        
        Scaffold(
            scaffoldState = scaffoldState,
            topBar = { NavBarContent(onNavigateBack = onNavigateBack) },
            content = {
                val innerPadding = 24.dp
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = innerPadding, end = innerPadding),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.SpaceEvenly
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 35.dp),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(space = 12.dp),
                    ) {
                        Text(
                            text = "Type to filter long board",
                            fontSize = 16.sp,
                            color = Color.Gray
                        )
                        TextField(
                            value = serialNumberText,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color.Transparent)
                                .border(
                                    width = 1.dp,
                                    color = Color.Gray,
                                    shape = RoundedCornerShape(12.dp)
                                ),
                            label = {
                                Text(
                                    text = "Serial number",
                                    fontSize = 16.sp
                                )
                            },
                            colors = textFieldColors,
                            textStyle = TextStyle(letterSpacing = 5.sp),
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            onValueChange = { newValue ->
                                serialNumberText = newValue
                            },
                            shape = RoundedCornerShape(8.dp)
                        )
                    }
                    // Disabled while the serial number field is empty; a tap launches the scan
                    // and, when a device matches, connects to it.
                    UbiButton(
                        modifier = Modifier
                            .padding(top = 40.dp),
                        text = "Diagnose",
                        textColor = Color.White,
                        enabled = !serialNumberText.isEmpty(),
                        onClick = {
                            // scanForRegEx suspends, so it runs in the composition's coroutine scope
                            coroutineScope.launch {
                                try {
                                    val scannedPeripheral = scanForRegEx(
                                        regex = Regex("^MelroRio.*$"),
                                        onStateChangeWithString = { stateChangedString ->
                                            println(stateChangedString)
                                        })
                                    // A null result leaves device and the GATT holder untouched,
                                    // so the page stays as it was.
                                    if (scannedPeripheral != null) {
                                        device = scannedPeripheral
                                        startBluetoothOperation(context, bluetoothGatt, callback, scannedPeripheral)
                                    }
                                } catch (e: UbiError.BluetoothTargetNotFound) {
                                    // Only BluetoothTargetNotFound is caught here; AsyncCancelled
                                    // and the IllegalStateException for missing LE support leave
                                    // the launched coroutine unhandled.
                                    Log.e("DiagnoseDeviceStepUi", "Error: Bluetooth device not found")
                                }
                            }
                        }
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    UbiButton(
                        text = "Send",
                        textColor = Color.White,
                        onClick = {
                            val gatt = bluetoothGatt.element
                            val characteristic = bleCharacteristic.element
                            if (gatt != null && characteristic != null) {
                                // Writes the two bytes carriage return and line feed; the check
                                // skips the write until both the connection and a notifying
                                // characteristic exist.
                                sendCommand(gatt, characteristic, "\r\n".toByteArray())
                            }
                        }
                    )
                    
                    // Shows whatever the console flow last emitted, in a fixed 400 dp monospace
                    // box.
                    Text(
                        text = readConsoleText,
                        fontSize = 16.sp,
                        color = Color(0xFF4EFD03),
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(400.dp)
                            .padding(0.dp, 8.dp)
                            .border(
                                1.dp,
                                Color.Black,
                                RoundedCornerShape(12.dp)
                            )
                            .background(
                                Color(0xFF191919),
                                RoundedCornerShape(12.dp)
                            )
                            .padding(8.dp)
                    )
                    Spacer(modifier = Modifier.height(innerPadding))
                    // Copies readConsoleText as it stood at the last recomposition, which is the
                    // text shown on screen.
                    UbiButton(text = "OK, copy to Clipboard", textColor = Color.Black, onClick = {
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("Copied Text", readConsoleText)
                        clipboard.setPrimaryClip(clip)
                    })
                }
            }
        )
    }
    
    /**
     * The caller's modifier comes first, so padding such as the Diagnose button's top 40 dp is
     * applied before the size modifiers.
     */
    @Composable
    fun UbiButton(
        modifier: Modifier = Modifier,
        text: String,
        enabled: Boolean = true,
        textColor: Color = Color.White, // Set a default color or use the one from your theme
        onClick: () -> Unit
    ) {
        val backgroundColor = colorResource(id = R.color.melroRioBlueColor)
        val contentColor = Color.White
        // Button colors
        val buttonColors = ButtonDefaults.buttonColors(
            backgroundColor = backgroundColor,
            contentColor = contentColor
        )
        Button(
            onClick = onClick,
            modifier = modifier
                .fillMaxSize()
                .height(48.dp),
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
            colors = buttonColors
        ) {
            // textColor is given to the Text itself, so it decides the label colour, e.g. black on
            // the copy button, even though contentColor is white.
            Text(text = text, color = textColor)
        }
    }
    
    /**
     * Returns the first scanned device whose name matches regex, reporting each stage through
     * onStateChangeWithString.
     */
    internal suspend fun scanForRegEx(
        regex: Regex, onStateChangeWithString: suspend (String) -> Unit
    ): BluetoothDevice? {
        onStateChangeWithString("Start scan for $regex.")
        // The application context comes from the injection dictionary rather than the page, so the
        // Bluetooth service is looked up from the same context each time.
        val applicationContext =
            UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context
        val adapter = applicationContext.getSystemService(BluetoothManager::class.java)?.adapter
        // This throw happens before the try, so it reaches the caller unchanged and the scan is
        // never started or stopped.
        val scanner =
            adapter?.bluetoothLeScanner ?: throw IllegalStateException("Bluetooth LE scanning is not supported on this device.")
        
        // Forwards every scanned device to peripheralFound
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Every result is sent, matching or not; the filter is applied on the receiving
                // side.
                peripheralFound.send(result.device)
            }
        }
        try {
            // Scanning starts before the wait so that results arriving in between are sent to
            // peripheralFound.
            scanner.startScan(scanCallback)
            onStateChangeWithString("Waiting ble scan result...")
            // A var is needed because the value is assigned inside the withTimeout block and read
            // after it.
            var matchedDevice: BluetoothDevice? = null
            withTimeout(10000) { // 10 second timeout
                // Only advertised names matching the regex end the wait, e.g. "MelroRio01" matches
                // and "Sensor01" does not. A device with no name is tested as "", which
                // "^MelroRio.*$" never matches.
                matchedDevice = peripheralFound.values.first { regex.matches(it.name ?: "") }
            }
            // The finally block still runs after this return, so the scan is stopped on success as
            // well as on failure.
            return matchedDevice
            
        } catch (e: SecurityException) {
            onStateChangeWithString("Exception:AsyncCancelled")
            throw UbiError.AsyncCancelled
        } catch (e: Exception) {
            onStateChangeWithString("Exception:$e")
            // Cancellation is rethrown as it is so the launching coroutine can still be cancelled;
            // any other failure, including one from the timed wait, becomes
            // BluetoothTargetNotFound.
            when (e) {
                is CancellationException -> {
                    throw e
                }
                
                else -> {
                    throw UbiError.BluetoothTargetNotFound
                }
            }
        } finally {
            // Stop scanning to avoid needless battery drain
            onStateChangeWithString("Stop scan.")
            scanner.stopScan(scanCallback)
        }
    }

    /**
     * The GATT steps take what they need as arguments, so the page and the step-by-step actions
     * share them.
     */
    companion object {
        /**
         * Does nothing without BLUETOOTH_CONNECT. Otherwise notifications are enabled on the local
         * client first and then on the device through the descriptor; without the descriptor write
         * the device would not start sending.
         */
        fun enableNotifications(context: Context, gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            gatt.setCharacteristicNotification(characteristic, true)
            // Client Characteristic Configuration descriptor
            val descriptor =
                characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
            // If the characteristic has no such descriptor, only the local side is enabled.
            if (descriptor != null) {
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(descriptor)
            }
        }

        /**
         * The value is stored on the characteristic before writeCharacteristic, since that call
         * sends the characteristic's current value; the default write type asks the device for a
         * write response.
         */
        fun sendCommand(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
            characteristic.value = bytes
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            gatt.writeCharacteristic(characteristic)
        }

        /**
         * Does nothing without BLUETOOTH_CONNECT, leaving the holder as it was.
         */
        fun startBluetoothOperation(
            context: Context,
            bluetoothGatt: Ref.ObjectRef<BluetoothGatt?>,
            callback: BluetoothGattCallback,
            device: BluetoothDevice
        ) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            // A GATT client from an earlier connect is closed first, so its slot is not leaked.
            bluetoothGatt.element?.close()
            // autoConnect is false, so a direct connection is attempted now; the new client goes
            // into the shared holder, which onConnectionStateChange and the Send button read.
            bluetoothGatt.element = device.connectGatt(context, false, callback)
        }
    }
}
