/*
 * Asks the user for a custom server endpoint through the provider sheet, prefilled with the stored
 * endpoint. It turns the answer into an https URL without trailing slashes, checks it, then saves
 * it and makes it the current server. A cancelled sheet ends quietly, and any other failure is
 * shown as an error dialog. The region sheet is closed on every path.
 */
package com.melrorio.android.iotconsole.views.pages.login

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_custom_server_provider.UbiCustomServerProviderState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.extensions.string.isValidURL
import com.melrorio.android.iotconsole.services.error.UbiError
import java.net.MalformedURLException
import java.net.URL
import kotlin.text.Regex

internal suspend fun customServerFlow(
    customServerProviderState: UbiCustomServerProviderState,
    context: Context,
    isPresentedRegionSheet: MutableState<Boolean>,
) {
    try {
        val currentCustomEndpoint = UbiServer.serverCustomEndpoint ?: ""
        var maybeUrl =
            when (val result = customServerProviderState.open(currentCustomEndpoint)) {
                is UbiCustomServerProviderState.Result.Submit -> result.result
                else -> throw UbiError.UserCancelled
            }
        // Prepend an https scheme when the input is not a complete URL
        try {
            URL(maybeUrl)
        } catch (e: MalformedURLException) {
            maybeUrl = if (maybeUrl.indexOf("//") == 0) "https:$maybeUrl" else "https://$maybeUrl"
        }
        val url = Regex("/+$").replace(maybeUrl, "")
        if (url.isEmpty() || !url.isValidURL()) {
            throw UbiError.InvalidInput
        }
        val server = UbiServer.custom(context, url)
        server.save()
        currentServer = server
    } catch (e: Exception) {
        // Cancelling is not an error, so no dialog is shown; the finally block still closes the
        // sheet.
        if (e is UbiError.UserCancelled) return
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    } finally {
        isPresentedRegionSheet.value = false
    }
}
