/*
 * Keeps the screen's state in a companion object, so the console text flow and the serial number
 * are shared across instances and outlive any one ViewModel.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DiagnoseDeviceStepUiViewModel : ViewModel() {
    companion object {
        val consoleStringState: MutableStateFlow<String> =
            MutableStateFlow("")
        /**
         * Read-only view of consoleStringState, for collectors that must not write.
         */
        val consoleString: StateFlow<String> = consoleStringState
        var serialNumber: MutableState<String> = mutableStateOf("54962")
    }
}
