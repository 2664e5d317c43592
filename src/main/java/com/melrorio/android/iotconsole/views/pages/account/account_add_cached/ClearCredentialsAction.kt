/*
 * Clears both credential fields at once by writing empty strings into the shared username and
 * password Compose states.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import androidx.compose.runtime.MutableState

internal class ClearCredentialsAction(
    private val usernameDelegate: MutableState<String>,
    private val passwordDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        usernameDelegate.value = ""
        passwordDelegate.value = ""
    }
}
