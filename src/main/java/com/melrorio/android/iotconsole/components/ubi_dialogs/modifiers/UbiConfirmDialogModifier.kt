/*
 * Shows at most one confirm dialog at a time: the definition from UbiConfirmsManager.flow that
 * equals UbiConfirmsManager.current. Clicks on ok or cancel hide that definition through the
 * manager, then run its matching callback. It also listens on UbiEventSystem.events and passes
 * each ShowConfirm dialog event's definition to the manager.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.modifiers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope

import com.melrorio.android.iotconsole.components.ubi_dialogs.UbiConfirmView
import com.melrorio.android.iotconsole.components.ubi_dialogs.events.UbiDialogEventWrapper
import com.melrorio.android.iotconsole.components.ubi_dialogs.managers.UbiConfirmsManager
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UbiConfirmDialogModifier() {
    @Composable
    fun Compose() {
        val scope = rememberCoroutineScope()
        // With the empty initial list, nothing is drawn until the flow emits.
        val definitions = UbiConfirmsManager.flow.collectAsState(initial = listOf()).value
        // If current is not in the emitted list, no dialog is shown.
        val definition = definitions.firstOrNull { it == UbiConfirmsManager.current }
        definition?.let {
            // A null title is shown as an empty string.
            UbiConfirmView(
                title = it.title ?: "",
                message = it.message,
                okButtonText = it.okButtonText,
                onClickOk = {
                    scope.launch(Dispatchers.IO) {
                        // The dialog is hidden before the callback runs, and both run on an
                        // IO-dispatcher coroutine rather than the main thread.
                        UbiConfirmsManager.hide(it)
                        it.okButtonCallback.invoke()
                    }
                },
                onClickCancel = {
                    scope.launch(Dispatchers.IO) {
                        UbiConfirmsManager.hide(it)
                        it.okDismissCallback.invoke()
                    }
                },
                cancelButtonText = it.cancelButtonText
            )
        }

        // Keyed on the events object, so collection restarts only if that reference changes, and
        // stops when this composable leaves composition.
        LaunchedEffect(UbiEventSystem.events){
            UbiEventSystem.events.collect {
                when(it) {
                    is UbiDialogEventWrapper -> {
                        when(it.eventType) {
                            is UbiDialogEventWrapper.EventType.ShowConfirm -> {
                                UbiConfirmsManager.show(it.eventType.ubiConfirmDefinition)
                            }
                            else -> {}
                        }
                    }
                    else -> {}
                }
            }
        }
    }
}
