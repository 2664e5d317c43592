/*
 * Text-change callback that overwrites the shared scanResultSN state with each new string it
 * receives, unchecked.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import androidx.compose.runtime.MutableState

private class UbiSnChange(
    private val scanResultSN: MutableState<String>,
) : (String) -> Unit{
    override fun invoke(sn: String) {

        scanResultSN.value = sn
    }
}
