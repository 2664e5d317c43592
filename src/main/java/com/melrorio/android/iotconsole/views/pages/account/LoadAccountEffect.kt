/*
 * Reloads the signed-in account into a shared Compose state and suspends the caller until the
 * reload ends. The reload runs on the IO dispatcher, and a failure becomes an error dialog instead
 * of propagating.
 */
package com.melrorio.android.iotconsole.views.pages.account

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadAccountEffect(
    private val context: Context,
    private val account: MutableState<UbiAccount>
) {
    /**
     * The scope argument is unused; loading suspends the calling coroutine until the account is reloaded.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // A null result leaves the previous account in place; the assignment runs after
            // withContext returns, back on the caller's dispatcher.
            withContext(Dispatchers.IO) { UbiAuthService.shared().reloadAccountInfo(context) }
                ?.let { account.value = it }
        } catch (e: Exception) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }

}
