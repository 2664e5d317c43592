/*
 * Shows a loading overlay while the loading manager's flow holds anything other than the none
 * definition. It also turns show and hide loading events from the shared event system into calls
 * on that manager, whose flow then drives what this composable draws.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.modifiers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState

import com.melrorio.android.iotconsole.components.ubi_dialogs.UbiLoadingView
import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiLoadingDefinition
import com.melrorio.android.iotconsole.components.ubi_dialogs.events.UbiDialogEventWrapper
import com.melrorio.android.iotconsole.components.ubi_dialogs.managers.UbiLoadingManager
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem

/**
 * Shows the loading dialog and handles the show / hide loading events
 */
class UbiLoadingDialogModifier {
    @Composable
    fun Compose() {
        // Starts from none, so nothing is shown before the flow first emits.
        val loadingState = UbiLoadingManager.flow.collectAsState(UbiLoadingDefinition.none)
        if (loadingState.value != UbiLoadingDefinition.none) {
            // Falls back to a default text when the definition carries no message.
            UbiLoadingView(message = loadingState.value.message ?: "Loading...")
        }

        // Keyed on the event system object, so the collector starts once on entering composition
        // and is cancelled on leaving, not restarted on recomposition.
        LaunchedEffect(UbiEventSystem) {
            UbiEventSystem.events.collect { event ->

                if (event !is UbiDialogEventWrapper) return@collect

                // Other dialog event types are ignored here.
                when (event.eventType) {
                    is UbiDialogEventWrapper.EventType.HideLoading -> {
                        UbiLoadingManager.hide()
                    }
                    is UbiDialogEventWrapper.EventType.ShowLoading -> {
                        UbiLoadingManager.show(
                            (event.eventType as UbiDialogEventWrapper.EventType.ShowLoading).ubiLoadingDefinition
                        )
                    }
                    else -> {}
                }
            }
        }
    }
}
