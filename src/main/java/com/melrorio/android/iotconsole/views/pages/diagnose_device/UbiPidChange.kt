/*
 * Text-change callback that copies each new PID string straight into the shared scan-result state,
 * without validation.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import androidx.compose.runtime.MutableState

private class UbiPidChange(
    private val scanResultPID: MutableState<String>,
) : (String) -> Unit{
    override fun invoke(pid: String) {

        scanResultPID.value = pid
    }
}
