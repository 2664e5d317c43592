/*
 * Prompts for a custom server address, normalises and validates it, and stores the resulting
 * server in shared page state. The work runs in a coroutine on the given scope, suspending while
 * the custom server provider waits for input. Any failure other than cancellation is reported
 * through the app's dialog dispatcher. The region sheet is closed however the flow ends.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_custom_server_provider.UbiCustomServerProviderState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.extensions.string.isValidURL
import com.melrorio.android.iotconsole.services.error.UbiError

import java.net.MalformedURLException
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfigureCustomServerAction(
    private val scope: CoroutineScope,
    private val customServerProviderState: UbiCustomServerProviderState,
    private val context: Context,
    private val targetServerDelegate: MutableState<UbiServer>,
    private val isPresentedRegionSheetDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // The previously configured custom endpoint pre-fills the prompt, and with none
                // set the prompt starts empty.
                val prevEndpoint = UbiServer.serverCustomEndpoint ?: ""
                val customServerResult = customServerProviderState.open(prevEndpoint)

                // Any result other than Submit is turned into UserCancelled, which the catch block
                // below handles silently.
                val customUrl = when (customServerResult) {
                    is UbiCustomServerProviderState.Result.Submit ->
                        customServerResult.result

                    else -> throw UbiError.UserCancelled
                }

                // Add an https scheme when the input is not a parseable URL, then strip trailing slashes
                val fixedUrl = try {
                    URL(customUrl)
                    customUrl
                } catch (e: MalformedURLException) {
                    if (customUrl.indexOf("//") == 0) {
                        "https:$customUrl"
                    } else {
                        "https://$customUrl"
                    }
                }.replace(Regex("/+$"), "")

                // Input that is empty after stripping, or that fails isValidURL, raises
                // InvalidInput instead of creating a server, so targetServerDelegate keeps its old
                // value.
                if (fixedUrl.isEmpty() || !fixedUrl.isValidURL()) throw UbiError.InvalidInput

                val targetServer = UbiServer.custom(context, fixedUrl)

                targetServerDelegate.value = targetServer
            } catch (e: Exception) {
                // Cancellation closes the sheet without showing an error dialog.
                if (e !is UbiError.UserCancelled) {
                    UbiApp.singleton.dialogEventDispatcher.showError(
                        context,
                        e
                    )
                }
            } finally {
                // Runs on success, cancellation and error alike, so the sheet never stays open
                // after a prompt.
                isPresentedRegionSheetDelegate.value = false
            }
        }
    }
}
