/*
 * Shows the web view in a dialog while the state's presented flag is true, reading the title, init
 * string and style from the state's flows.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiWebViewModifier(providerState: UbiWebViewState) {
    val coroutineScope = rememberCoroutineScope()
    // The dialog stays hidden until the flow emits a value.
    val isPresented by providerState.isPresented.collectAsState(false)
    val title by providerState.title.collectAsState()
    val initString by providerState.initString.collectAsState()
    val style by providerState.style.collectAsState()

    if (isPresented) {
        // The empty onDismissRequest means a back press or an outside tap does nothing. The dialog
        // closes only when isPresented becomes false.
        Dialog(onDismissRequest = {}, content = {
            UbiWebView(onClickDismiss = {
                coroutineScope.launch {
                    // The emit runs in a composition-bound scope because it may suspend.
                    providerState.result.emit(UbiWebViewState.Result.Dismiss)
                }
            }, title = title, initString = initString, style = style)
        })
    }
}
