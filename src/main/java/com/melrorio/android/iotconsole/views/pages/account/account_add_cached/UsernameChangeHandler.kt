/*
 * Forwards each username edit into the shared username state, replacing the previous value whole.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import androidx.compose.runtime.MutableState

internal class UsernameChangeHandler(
    private val usernameDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        usernameDelegate.value = value
    }
}
