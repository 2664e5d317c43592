/*
 * Scans for a device whose name contains the current serial number and stores the match in
 * ui.device for the connect step. Each scan progress string and the final device name are appended
 * to the shared console text and the log. Any exception ends the scan with a fixed failure
 * message.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.services.utils.ULog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScanAction(
    private val scope: CoroutineScope,
    private val ui: DiagnoseDeviceStepUi,
    private val scanResultSN: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {

                DiagnoseDeviceStepUiViewModel.consoleStringState.value = "Scan Start\n"
                ULog("DiagnoseDeviceUi2:Scan Start")

                // Match any device name that contains the serial number, case-insensitively
                val regEx = Regex(".*" + Regex.escape(scanResultSN.value) + ".*", RegexOption.IGNORE_CASE)
                // Regex.escape makes characters such as dots in the serial match literally, so
                // "A.1" only matches names that contain "A.1".
                ui.device =  ui.scanForRegEx(regex = regEx, onStateChangeWithString = {
                    ULog("DiagnoseDeviceUi2:Scan:" + it)
                    DiagnoseDeviceStepUiViewModel.consoleStringState.value += "Scan:" + it + "\n"
                })

                DiagnoseDeviceStepUiViewModel.consoleStringState.value += "Scan Result:" + ui.device?.name + "\n"
                ULog("DiagnoseDeviceUi2:Scan Result:" + ui.device?.name)

            } catch (e: Exception) {
                // When the scan throws, the assignment is skipped and ui.device keeps its previous
                // value.
                DiagnoseDeviceStepUiViewModel.consoleStringState.value += "没找到\n"
                ULog("DiagnoseDeviceUi2:没找到")
            }
        }
    }
}
