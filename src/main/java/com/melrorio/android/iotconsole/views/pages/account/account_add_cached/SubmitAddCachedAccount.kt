/*
 * Runs the add-cached-account flow on the IO dispatcher and turns any Exception it throws into an
 * error dialog. Callers only launch it and never handle failures themselves.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import android.content.Context
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_2facode_provider.Ubi2FACodeProviderState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.UnknownHostException

internal suspend fun submitAddCachedAccount(
    context: Context,
    onLoadingChange: (Boolean) -> Unit,
    username: String,
    password: String,
    server: UbiServer,
    twoFACodeProviderState: Ubi2FACodeProviderState,
    reset: () -> Unit
) = try {
    withContext(Dispatchers.IO) {
        addCachedAccountSubmit(
            username = username,
            password = password,
            onLoadingChange = onLoadingChange,
            context = context,
            server = server,
            twoFACodeProviderState = twoFACodeProviderState,
            reset = reset
        )
    }
} catch (e: UnknownHostException) {
    // A failed host lookup is shown as the app's own UbiError.UnknownHostException. This catch
    // must stay before the general Exception catch, or it would never be reached.
    UbiApp.singleton.dialogEventDispatcher.showError(
        context = context,
        error = UbiError.UnknownHostException
    )
} catch (e: Exception) {
    UbiApp.singleton.dialogEventDispatcher.showError(
        context = context,
        error = e
    )
} finally {
    // Runs after success and after every caught error, including empty input that never set
    // loading to true.
    onLoadingChange(false)
}
