/*
 * Shows the multiple-options panel while the shared provider state says it is presented, and
 * reports the user's choice back through that state. All panel inputs come from the state's flows.
 * Dismiss and submit each emit a Result into the state's result flow instead of returning a value.
 */
package com.melrorio.android.iotconsole.components.ubi_multiple_options_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

@Composable
fun UbiMultipleOptionsProviderModifier(providerState: UbiMultipleOptionsProviderState) {
    val scope = rememberCoroutineScope()
    // isPresented is collected with false as its initial value, so the panel stays hidden until
    // the flow reports true.
    val isPresented by providerState.isPresented.collectAsState(false)
    val options by providerState.options.collectAsState()
    val initOptions by providerState.initOptions.collectAsState()
    val allowedEmpty by providerState.allowedEmpty.collectAsState()
    val title by providerState.title.collectAsState()

    if (isPresented) {
        var showPanel by remember { mutableStateOf(true) }
        if (showPanel) {
            UbiMultipleOptionsProviderPanel(
                onClickDismiss = {
                    scope.launch {
                        providerState.result.emit(UbiMultipleOptionsProviderState.Result.Cancel)
                    }
                },
                title = title,
                options = options,
                initOptions = initOptions,
                allowedEmpty = allowedEmpty,
                onSubmit = {
                    scope.launch {
                        providerState.result.emit(UbiMultipleOptionsProviderState.Result.Submit(it))
                    }
                }
            )
        }
    }
}
