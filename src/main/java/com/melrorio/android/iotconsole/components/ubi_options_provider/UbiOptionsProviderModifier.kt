/*
 * Draws the options panel while the provider state reports it as presented, and sends the user's
 * answer back through the state's result flow. Title and options are read from the state on each
 * recomposition. Dismissing emits Cancel, and submitting wraps the chosen value in Submit. Both
 * emits run in a scope tied to this composable, so they are cancelled if it leaves composition.
 */
package com.melrorio.android.iotconsole.components.ubi_options_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.launch

@Composable
fun UbiOptionsProviderModifier(providerState: UbiOptionsProviderState) {
    val coroutineScope = rememberCoroutineScope()
    val isPresented by providerState.isPresented.collectAsState(false)
    val options by providerState.options.collectAsState()
    val title by providerState.title.collectAsState()

    if (isPresented) {
        // Remembered inside the if, so this flag is dropped whenever isPresented turns false and
        // starts as true again on the next showing.
        val showPanel = remember { mutableStateOf(true) }
        if (showPanel.value) {
            UbiOptionsProviderPanel(
                onClickDismiss = {
                    coroutineScope.launch {
                        // emit is a suspending call, so it is launched in the coroutine scope
                        // rather than called directly from the click callback.
                        providerState.result.emit(UbiOptionsProviderState.Result.Cancel)
                    }
                },
                title = title,
                options = options,
                onSubmit = {
                    coroutineScope.launch {
                        providerState.result.emit(
                            UbiOptionsProviderState.Result.Submit(
                                it!!
                            )
                        )
                    }
                })
        }
    }
}
