/*
 * Shows snack messages published through UbiSnackManager in a Compose SnackbarHost. Events from
 * UbiEventSystem go to UbiSnackManager: ShowSnack events go to show and HideSnack events go to
 * hide. Each value the manager emits is then shown on the shared SnackbarHostState, and
 * UbiSnackView draws it. Compose wires these three pieces together and must be called from a
 * composable with the same hostState the screen's scaffold uses.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.modifiers

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.melrorio.android.iotconsole.components.ubi_dialogs.UbiSnackView
import com.melrorio.android.iotconsole.components.ubi_dialogs.events.UbiDialogEventWrapper
import com.melrorio.android.iotconsole.components.ubi_dialogs.managers.UbiSnackManager
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withTimeout

class UbiSnackDialogModifier {

    @Composable
    private fun ObserveSnackManager(hostState: SnackbarHostState) {
        val coroutineScope = rememberCoroutineScope()
        // Holds the job showing the current snack, so the next emission can cancel it first and at
        // most one snack runs at a time.
        var lastSnackJob by remember { mutableStateOf<Job?>(null) }

        LaunchedEffect(Unit) {
            UbiSnackManager.current.onEach { snack ->
                lastSnackJob?.cancel()

                lastSnackJob = coroutineScope.launch {
                    try {
                        // Indefinite duration plus this timeout means a snack stays up for at most
                        // 2500 ms, or less if a newer emission cancels it. Ending the job ends the
                        // showSnackbar call, which clears the snack.
                        withTimeout(2500L) {
                            // A null snack or null message shows nothing, but the previous snack
                            // has already been cancelled, so hide clears the screen this way.
                            snack?.message?.let {
                                hostState.showSnackbar(
                                    message = it,
                                    duration = SnackbarDuration.Indefinite
                                )
                            }
                        }
                    } catch (_: Exception) {
                        // a timeout or cancellation simply ends the snack
                    }
                }
            }.collect()
        }
    }

    @Composable
    private fun ObserveEventSystem() {
        LaunchedEffect(UbiEventSystem) {
            UbiEventSystem.events.collect {
                // Events of any other type, and dialog events other than snack ones, are ignored
                // here.
                if (it is UbiDialogEventWrapper) {
                    when (val event = it.eventType) {
                        is UbiDialogEventWrapper.EventType.ShowSnack -> {
                            UbiSnackManager.show(event.ubiSnackDefinition)
                        }
                        is UbiDialogEventWrapper.EventType.HideSnack -> {
                            UbiSnackManager.hide()
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    @Composable
    private fun UbiSnackBarHost(hostState: SnackbarHostState, backgroundColor: Color) {
        SnackbarHost(hostState = hostState) {
            UbiSnackView(it, backgroundColor = backgroundColor)
        }

    }

    @Composable
    fun Compose(
        hostState: SnackbarHostState,
        snackBackgroundColor: Color = Color(67, 154, 215)
    ) {
        ObserveSnackManager(hostState)

        ObserveEventSystem()

        UbiSnackBarHost(hostState, snackBackgroundColor)
    }
}
