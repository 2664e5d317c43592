/*
 * Exposes a MutableState<Int> as an (Int) -> Unit, so callers can store a new reload value.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_settings

import androidx.compose.runtime.MutableState

internal class ReloadTriggerSetter(
    private val reloadTrigger: MutableState<Int>,
) : (Int) -> Unit {

    override fun invoke(it: Int) {
        reloadTrigger.value = it
    }
}
