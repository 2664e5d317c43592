/*
 * Shows the search panel only while the shared state says it is presented, and turns each panel
 * callback into a Result emitted on that state's result flow.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UbiSearchProviderModifier(
    providerState: UbiSearchProviderState,
) {
    // Emits launched here are cancelled once this composable leaves composition.
    val scope: CoroutineScope = rememberCoroutineScope()

    // Reads false until the flow first emits, so the panel starts hidden.
    val isPresented by providerState.isPresented.collectAsState(false)
    val initData by providerState.initData.collectAsState()
    val onReset by providerState.onReset.collectAsState()

    if (isPresented) {
        // Emitting is suspending, so each callback launches its emit in the scope.
        UbiSearchProviderPanel(
            initData = initData,
            onNavigate = { target -> scope.launch { providerState.result.emit(UbiSearchProviderState.Result.Route(target)) } },
            onClickDismiss = { scope.launch { providerState.result.emit(UbiSearchProviderState.Result.Cancel) } },
            onSubmit = { target -> scope.launch { providerState.result.emit(UbiSearchProviderState.Result.Submit(target)) } },
            onReset = onReset
        )
    }
}
