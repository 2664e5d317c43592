/*
 * Renders the active prompt dialog and passes prompt-show events to the prompt manager. Compose
 * observes UbiPromptsManager.flow and draws a UbiPromptView only for the entry equal to
 * UbiPromptsManager.current, so other listed prompts are not drawn. Each button click hides its
 * prompt through the manager before running that prompt's callback. A LaunchedEffect listens on
 * UbiEventSystem.events and hands each ShowPrompt definition to UbiPromptsManager.show.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.modifiers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_dialogs.UbiPromptView
import com.melrorio.android.iotconsole.components.ubi_dialogs.events.UbiDialogEventWrapper
import com.melrorio.android.iotconsole.components.ubi_dialogs.managers.UbiPromptsManager
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class UbiPromptDialogModifier {

    @Composable
    fun Compose() {

        val coroutineScope = rememberCoroutineScope()

        // Starts as an empty list, so nothing is drawn until the flow emits; each emission
        // recomposes and rechecks which prompt is current.
        val prompts by UbiPromptsManager.flow.collectAsState(initial = emptyList())

        for (ubiPromptDefinition in prompts) {

            // Only the prompt currently selected by the manager is shown
            if (ubiPromptDefinition == UbiPromptsManager.current) {

                // Both resource defaults are read every time because stringResource is composable;
                // a null or empty label or button text falls back to them, e.g. label "" shows the
                // placeholder resource.
                var labelFinal: String = stringResource(id = R.string.Input_Placeholder)
                var btnFinal: String = stringResource(id = R.string.OK)

                if(!ubiPromptDefinition.label.isNullOrEmpty()) {
                    labelFinal = ubiPromptDefinition.label!!
                }
                if(!ubiPromptDefinition.okButtonText.isNullOrEmpty()) {
                    btnFinal = ubiPromptDefinition.okButtonText!!
                }

                UbiPromptView(
                    message = ubiPromptDefinition.message ?: "",
                    placeholder = labelFinal,
                    value = ubiPromptDefinition.value ?: "",
                    btnOkText = btnFinal,
                    btnOkOnClick = {
                        coroutineScope.async(Dispatchers.IO) {
                            // Hiding comes before the callback, and both run on the IO dispatcher,
                            // so the callback runs off the main thread and receives the argument
                            // UbiPromptView passes to btnOkOnClick.
                            UbiPromptsManager.hide(ubiPromptDefinition)
                            ubiPromptDefinition.okButtonCallback.invoke(it)
                        }
                    },
                    btnCloseText = stringResource(id = R.string.Cancel),
                    btnCloseOnClick = {
                        coroutineScope.async(Dispatchers.IO) {
                            // Cancel keeps the same order: hide first, then the dismiss callback,
                            // which takes no argument.
                            UbiPromptsManager.hide(ubiPromptDefinition)
                            ubiPromptDefinition.okDismissCallback.invoke()
                        }
                    }
                )
            }

        }

        // The key is the UbiEventSystem object, which never changes, so collection starts once
        // when this composable enters composition and is cancelled when it leaves.
        LaunchedEffect(UbiEventSystem) {
            UbiEventSystem.events.collect { event ->
                when (event) {
                    is UbiDialogEventWrapper -> {
                        when (event.eventType) {
                            is UbiDialogEventWrapper.EventType.ShowPrompt -> {
                                // Only ShowPrompt events act here; every other event type, dialog
                                // or not, is ignored.
                                UbiPromptsManager.show(event.eventType.ubiPromptDefinition)
                            }

                            else -> {
                                // Not Handled
                            }
                        }
                    }

                    else -> {
                        // Not handled
                    }
                }
            }
        }
    }

}
