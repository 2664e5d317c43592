/*
 * Turns dialog requests into events sent through UbiEventSystem, and wraps some of them as
 * suspending calls that return only when the user answers or closes the dialog. Methods that take
 * a definition wrap it in a UbiDialogEventWrapper and send it. The overloads that take plain
 * values build a definition whose callbacks resume a suspended coroutine, then send it from a
 * coroutine launched in GlobalScope on the main dispatcher. A continuation may be resumed only
 * once; a second resume throws IllegalStateException.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.events

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiAlertDefinition
import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiConfirmDefinition
import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiLoadingDefinition
import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiPromptDefinition
import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiSnackDefinition
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.services.error.UbiError
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object UbiDialogEventDispatcher : UbiDialogEventDelegate {

    /**
     * The caller stays suspended until the alert's onDismiss resumes it. For a
     * CancellationException or a SocketTimeoutException no alert is built, and the caller resumes
     * at once. A generic exception with a null message shows its toString() instead.
     */
    override suspend fun showError(context: Context, error: Exception) {
        suspendCoroutine<Unit> { continuation ->
            // Cancellations and timeouts are not shown to the user
            val definition = when (error) {
                is CancellationException -> null
                is SocketTimeoutException -> null
                is UbiError -> UbiAlertDefinition(
                    context.getString(R.string.Error),
                    error.message(context),
                    onDismiss = {
                        continuation.resume(Unit)
                    }
                )
                is UnknownHostException -> UbiAlertDefinition(
                    context.getString(R.string.Error),
                    UbiError.UnknownHostException.message(context),
                    onDismiss = {
                        continuation.resume(Unit)
                    }
                )
                else -> UbiAlertDefinition(
                    context.getString(R.string.Error),
                    error.message ?: error.toString(),
                    onDismiss = {
                        continuation.resume(Unit)
                    }
                )
            }
            if (definition != null) {
                // The suspendCoroutine block is not a suspending context, so the suspending
                // showAlert is called from a launched coroutine.
                GlobalScope.launch(Dispatchers.Main) {
                    showAlert(definition)
                }
            } else {
                continuation.resume(Unit)
            }
        }
    }

    /**
     * onDismissText may be null and is passed through unchanged. The call returns only after the
     * alert's dismiss callback fires.
     */
    override suspend fun showAlertAsync(title: String, message: String, onDismissText: String?) {
        suspendCoroutine<Unit> { continuation ->
            GlobalScope.launch(Dispatchers.Main) {
                showAlert(UbiAlertDefinition(title, message, onDismissText) {
                    continuation.resume(Unit)
                })
            }
        }
    }

    override suspend fun showAlert(message: String) {
        suspendCoroutine<Unit> { continuation ->
            GlobalScope.launch(Dispatchers.Main) {
                // Every other alert field takes its default; the trailing lambda becomes the
                // dismiss callback that resumes the caller.
                showAlert(UbiAlertDefinition(message = message) {
                    continuation.resume(Unit)
                })
            }
        }
    }

    /**
     * Returns once the event is sent, without waiting for the dialog to close. Any waiting happens
     * through the definition's own callbacks.
     */
    override suspend fun showAlert(definition: UbiAlertDefinition) {
        UbiEventSystem.send(UbiDialogEventWrapper(UbiDialogEventWrapper.EventType.ShowAlert(definition)))
    }

    override suspend fun showLoading(definition: UbiLoadingDefinition) {
        UbiEventSystem.send(UbiDialogEventWrapper(UbiDialogEventWrapper.EventType.ShowLoading(definition)))
    }

    override suspend fun showLoading(message: String) {
        showLoading(UbiLoadingDefinition(message = message))
    }

    override suspend fun showLoading() {
        showLoading(UbiLoadingDefinition(message = ""))
    }

    override suspend fun hideLoading() {
        UbiEventSystem.send(UbiDialogEventWrapper(UbiDialogEventWrapper.EventType.HideLoading("hide")))
    }

    /**
     * Resumes with true from the ok callback and false from the cancel callback. cancelButtonText
     * is an Int and goes last in the definition, after the two callbacks.
     */
    override suspend fun showConfirm(title: String?, message: String, okButtonText: String, cancelButtonText: Int): Boolean {
        return suspendCoroutine { continuation ->
            GlobalScope.launch(Dispatchers.Main) {
                showConfirm(UbiConfirmDefinition(title, message, okButtonText, {
                    continuation.resume(true)
                }, {
                    continuation.resume(false)
                }, cancelButtonText))
            }
        }
    }

    /**
     * Sends the definition as given. The result reaches the caller only through the definition's
     * own callbacks.
     */
    override suspend fun showConfirm(definition: UbiConfirmDefinition) {
        UbiEventSystem.send(UbiDialogEventWrapper(UbiDialogEventWrapper.EventType.ShowConfirm(definition)))
    }

    override suspend fun showPrompt(definition: UbiPromptDefinition) {
        UbiEventSystem.send(UbiDialogEventWrapper(UbiDialogEventWrapper.EventType.ShowPrompt(definition)))
    }

    /**
     * Resumes with the entered text when ok is pressed, and with an empty string on dismiss. A
     * caller therefore cannot tell a dismissal from an empty submission.
     */
    override suspend fun showPrompt(message: String, label: String, value: String, okButtonText: String): String {
        return suspendCoroutine {
            GlobalScope.launch(Dispatchers.Main) {
                showPrompt(
                    UbiPromptDefinition(
                        message, label, value, okButtonText,
                        okButtonCallback = { text ->
                            it.resume(text)
                        },
                        okDismissCallback = {
                            it.resume("")
                        }
                    )
                )
            }
        }
    }

    override suspend fun showSnack(definition: UbiSnackDefinition) {
        UbiEventSystem.send(UbiDialogEventWrapper(UbiDialogEventWrapper.EventType.ShowSnack(definition)))
    }

    /**
     * Unlike showSnack(definition), this returns as soon as the coroutine is launched. The snack
     * event is sent later on the main thread and is not awaited.
     */
    override suspend fun showSnack(message: String) {
        GlobalScope.launch(Dispatchers.Main) {
            showSnack(UbiSnackDefinition(message))
        }
    }
}
