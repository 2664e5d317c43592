/*
 * Runs a device diagnostics screen. The user picks or types a JSON command and gives a serial
 * number and product id, either typed or taken from a scanned QR code. The command is then sent to
 * the device over AP or Bluetooth, depending on DiagnoseDeviceUi.method. All screen state lives in
 * companion-object holders, so every instance of the view model shares it. sendCommand launches
 * one coroutine and stores it in currentTask, and stopCommand cancels it. Transport callbacks
 * append lines to the console and result flows, which the screen observes.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.device.UbiDevice
import com.melrorio.android.iotconsole.entities.device.sendCommandByAP
import com.melrorio.android.iotconsole.entities.device.sendCommandByBLE
import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.extensions.string.asJSONObject
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceRequestBuilder
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DiagnoseDeviceUiViewModel : ViewModel() {

    companion object {
        /**
         * Holds the job launched by sendCommand. Each exit path of that job, and stopCommand, sets
         * it back to null.
         */
        var currentTask: MutableState<Job?> = mutableStateOf(null)

        /**
         * These starting values are overwritten by processScanInput on a valid scan. sendCommand
         * reads them when it builds its QR code.
         */
        var serialNumber: MutableState<String> = mutableStateOf("D2004BPWS1A")
        var productId: MutableState<String> = mutableStateOf("melrorio-ws1a")
        val commandStringState: MutableState<String> = mutableStateOf("")
        val consoleStringState: MutableStateFlow<String> = MutableStateFlow("")
        val resultStringState: MutableStateFlow<String> = MutableStateFlow("")

        /**
         * These aliases refer to the same objects as the holders above, so writes made through
         * commandStringState, consoleStringState and resultStringState are visible through them.
         */
        var commandString: MutableState<String> = commandStringState
        var consoleString: StateFlow<String> = consoleStringState
        var resultString: StateFlow<String> = resultStringState

        fun onChooseCommandOption(commandOption: CommandOption) {
            commandStringState.value = commandOption.asCommandString()
        }
    }

    enum class CommandOption {
        Custom,
        ReadProduct,
        SetupWifi,
        ReadWifi,
        ReadMetadata,
        GetLastError,

        ClearData;

        /**
         * Custom falls to the else branch and returns an empty string, which clears the command
         * field when it is chosen.
         */
        fun asCommandString(): String = when (this) {
            ReadProduct -> UbiDeviceRequestBuilder.readProduct.command.toString()
            // A DHCP template with empty values for the user to fill in.
            SetupWifi -> UbiDeviceRequestBuilder.setupWiFiDHCP("", "", "", "").command.toString()
            ReadWifi -> UbiDeviceRequestBuilder.readWifi.command.toString()
            ReadMetadata -> UbiDeviceRequestBuilder.readMetaData.command.toString()
            GetLastError -> UbiDeviceRequestBuilder.getLastError.command.toString()
            ClearData -> UbiDeviceRequestBuilder.clearData.command.toString()
            else -> ""
        }

        companion object {

            // Every option except the free-form custom command
            val all: List<CommandOption>
                get() = values().filter { it != Custom }
        }
    }

    /**
     * A valid scan overwrites both fields. An invalid one shows an error dialog and leaves the
     * current serial number and product id unchanged.
     */
    suspend fun processScanInput(context: Context, result: String) {
        val qrCode = UbiQRCode(result)
        if (qrCode.isValid()) {
            serialNumber.value = qrCode.serialNumber
            productId.value = qrCode.productId(context).raw
        } else {
            UbiApp.singleton.dialogEventDispatcher.showError(context, UbiError.InvalidQRCode(result))
        }
    }

    /**
     * The finally block clears currentTask even when cancel throws, so the screen is never left
     * pointing at a stale job.
     */
    fun stopCommand() {
        try {
            currentTask.value?.cancel()
        } catch (e: Exception) {
            // ignored
        } finally {
            currentTask.value = null
        }
    }

    /**
     * The outer try covers only building the QR code and device and the launch call itself. Errors
     * inside the launched coroutine are handled by the inner catches, and validation failures are
     * shown from inside the job.
     */
    suspend fun sendCommand(scope: CoroutineScope, context: Context) {
        try {
            val qrCode = UbiQRCode(serialNumber.value, productId.value)
            val ubiDevice = UbiDevice(qrCode)

            currentTask.value = scope.launch {

                if (!qrCode.isValid()) {
                    UbiApp.singleton.dialogEventDispatcher.showError(context, UbiError.InvalidQRCode(qrCode.raw))
                    currentTask.value = null
                    return@launch
                }

                // The command text is parsed when the job runs, so any edits made after choosing
                // an option are what get sent.
                val jsonObject = commandStringState.value.asJSONObject()
                if (null == jsonObject) {
                    UbiApp.singleton.dialogEventDispatcher.showError(context, UbiError.MalformedJSONData("command parse failed"))
                    currentTask.value = null
                    return@launch
                }

                if (DiagnoseDeviceUi.method.value == DiagnoseDeviceUi.CommandMethod.AP) {

                    try {

                        // Output from the previous run is cleared before sending. Responses go to
                        // the result flow, and state messages go to the console, wrapped in
                        // dashes.
                        consoleStringState.value = ""
                        resultStringState.value = ""

                        val command = UbiDeviceRequestBuilder.custom(jsonObject)
                        ubiDevice.sendCommandByAP(
                            request = command,
                            onResponse = { result -> appendResultString(result.toString()) },
                            onStateChange = { message -> appendConsoleString("[---- $message ----]") },
                            onStateChangeWithString = { eventLog -> appendConsoleString("$eventLog") },
                        )
                    } catch (e: Exception) {

                        // AsyncCancelled is compared by equality and treated as a normal stop, so
                        // no error dialog is shown for it.
                        if (UbiError.AsyncCancelled != e) {

                            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
                        }
                    }

                    // This runs after a successful send and after any caught failure, so the log
                    // always ends with a stop marker and currentTask is released.
                    appendConsoleString("[---- Stopped ----]")
                    currentTask.value = null
                    return@launch
                }

                if (DiagnoseDeviceUi.method.value == DiagnoseDeviceUi.CommandMethod.Bluetooth) {

                    try {

                        consoleStringState.value = ""
                        resultStringState.value = ""

                        val command = UbiDeviceRequestBuilder.custom(jsonObject)
                        // Unlike the AP path, the Bluetooth send also needs the Context.
                        ubiDevice.sendCommandByBLE(
                            context = context,
                            request = command,
                            onResponse = { result -> appendResultString(result.toString()) },
                            onStateChange = { message -> appendConsoleString("[---- $message ----]") },
                            onStateChangeWithString = { eventLog -> appendConsoleString("$eventLog") },
                        )
                    } catch (e: Exception) {

                        if (UbiError.AsyncCancelled != e) {
                            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
                        }
                    }

                    appendConsoleString("[---- Stopped ----]")
                    currentTask.value = null
                    return@launch
                }

                // If the method is neither AP nor Bluetooth, the job ends without sending
                // anything.
                currentTask.value = null
            }
        } catch (e: Exception) {
            // ignored
        }
    }

    private fun appendConsoleString(msg: String) {
        // Each message becomes its own line. For example, appending "A" and then "B" to an empty
        // console gives "A\nB\n".
        consoleStringState.value += msg + "\n"
    }

    /**
     * Uses the same line format as the console, with one response per line.
     */
    private fun appendResultString(msg: String) {
        resultStringState.value += msg + "\n"
    }
}
