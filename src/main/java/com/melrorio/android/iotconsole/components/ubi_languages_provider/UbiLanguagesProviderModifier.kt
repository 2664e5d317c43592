/*
 * Shows a modal language picker whenever the state's isPresented flow is true, feeding it the
 * state's current title and initial language. The user's choice goes back by emitting Cancel or
 * Submit into the state's result flow. Nothing here hides the dialog, which stays up until
 * isPresented turns false.
 */
package com.melrorio.android.iotconsole.components.ubi_languages_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiLanguagesProvider(providerState: UbiLanguagesProviderState) {
    // Emitting is suspending, so the callbacks launch into this composition-bound scope, whose
    // pending emits are cancelled once the composable leaves.
    val coroutineScope = rememberCoroutineScope()
    // Starts as false, so the dialog stays hidden until the flow first emits.
    val isPresented by providerState.isPresented.collectAsState(false)
    val title by providerState.title.collectAsState()
    val initLanguage  by providerState.initLanguage.collectAsState()

    if (isPresented){
        // The dialog closes only through the panel's cancel or submit actions
        Dialog(onDismissRequest = {}) {
            UbiLanguagesProviderPanel(
                onClickDismiss = {
                    coroutineScope.launch {
                        providerState.result.emit(UbiLanguagesProviderState.Result.Cancel)
                    }
                },
                title = title,
                initLanguage = initLanguage,
                onSubmit = {
                    coroutineScope.launch {
                        providerState.result.emit(UbiLanguagesProviderState.Result.Submit(it))
                    }
                }
            )
        }
    }
}
