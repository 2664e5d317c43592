/*
 * Stores a scanned serial number in the shared state that ScanAction reads to build its name
 * pattern.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import androidx.compose.runtime.MutableState

class ScanResultCallback(private val scanResultSN: MutableState<String>) : (String) -> Unit {
    override fun invoke(scannedSN: String) {
        scanResultSN.value = scannedSN
    }
}
