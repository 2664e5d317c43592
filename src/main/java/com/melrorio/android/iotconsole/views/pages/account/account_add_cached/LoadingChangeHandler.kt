/*
 * Forwards each loading flag change into the shared Compose state, so the page recomposes with it.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import androidx.compose.runtime.MutableState

internal class LoadingChangeHandler(
    private val isLoadingDelegate: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        isLoadingDelegate.value = value
    }
}
