/*
 * Forwards each password edit into the shared password state, replacing the previous value whole.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import androidx.compose.runtime.MutableState

internal class PasswordChangeHandler(
    private val passwordDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        passwordDelegate.value = value
    }
}
