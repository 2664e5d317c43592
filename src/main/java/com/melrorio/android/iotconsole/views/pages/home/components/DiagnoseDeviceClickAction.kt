/*
 * Hides the extra context action menu and then goes straight to the diagnose-device route, without
 * building a URL or launching a coroutine as the other actions do.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

class DiagnoseDeviceClickAction(
    private val onNavigate: (String) -> Unit,
    private val additionalContextActionMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        additionalContextActionMenuExpanded.value = false
        onNavigate(UbiNavRoute.diagnoseDevice.route)
    }
}
