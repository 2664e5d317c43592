/*
 * Shows a two-step flow while the provider state reports it is presented: first an email panel,
 * then a message sheet, with the answer sent back through the state's result flow. The state's
 * title, initial emails, template text and tips are read as Compose state, and the current step is
 * kept in a remembered local value. Cancelling from either step emits Result.Cancel, and
 * submitting the message emits Result.Submit with the emails carried over from the first step.
 */
package com.melrorio.android.iotconsole.components.ubi_emails_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextInputEmailSheet
import kotlinx.coroutines.launch

@Composable
fun UbiEmailsWithTemplateProviderModifier(
    providerState: UbiEmailsWithTemplateProviderState
) {
    val coroutineScope = rememberCoroutineScope()
    // isPresented reads false until the flow first emits, so nothing is drawn before then.
    val isPresented by providerState.isPresented.collectAsState(initial = false)
    val title by providerState.title.collectAsState()
    val emails by providerState.initEmails.collectAsState()
    val templateState by providerState.initTemplateStateFlow.collectAsState()
    val templateTips by providerState.templateTips.collectAsState()
    // Remembered outside the isPresented check, so the current step is kept while the content is
    // hidden and shown again.
    val stage = remember {
        mutableStateOf<Stage>(Stage.FillEmails)
    }
    if (isPresented) {
        val animate = remember {
            mutableStateOf<Boolean>(true)
        }
        if (animate.value) {
            when (stage.value) {
                Stage.FillEmails -> {
                    UbiEmailsProviderPanel(
                        onClickDismiss = {
                            coroutineScope.launch {
                                providerState.result.emit(
                                    UbiEmailsWithTemplateProviderState.Result.Cancel
                                )
                            }
                        },
                        onSubmit = {
                            coroutineScope.launch {
                                // Stores the submitted emails in the next step, so the message
                                // sheet's submit can read them back later.
                                stage.value = Stage.FillMessage(emails = it)
                            }
                        },
                        title = title,
                        initEmails = emails
                    )
                }

                else -> {
                    // Text edits are written to the state's mutable template flow rather than held
                    // in local state.
                    UbiTextInputEmailSheet(
                        onClickDismiss = {
                            coroutineScope.launch {
                                providerState.result.emit(
                                    UbiEmailsWithTemplateProviderState.Result.Cancel
                                )
                                // Resets to the email step after a cancel, so the next
                                // presentation starts from the panel.
                                stage.value = Stage.FillEmails
                            }
                        },
                        onSubmit = { message ->
                            coroutineScope.launch {
                                // This branch runs for any step other than FillEmails, and the
                                // cast reads the emails saved when the panel was submitted.
                                providerState.result.emit(
                                    UbiEmailsWithTemplateProviderState.Result.Submit(
                                        emails = (stage.value as Stage.FillMessage).emails,
                                        customTemplate = message
                                    )
                                )
                                // Returns to the email step once the result is emitted.
                                stage.value = Stage.FillEmails
                            }
                        },
                        title = title,
                        message = templateTips,
                        text = templateState,
                        onTextChange = {
                            providerState.initTemplateMutableStateFlow.value = it
                        }
                    )
                }
            }
        }
    }
}
