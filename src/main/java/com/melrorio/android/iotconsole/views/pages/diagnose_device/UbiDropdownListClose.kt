/*
 * Callback that sets the shared expanded flag to false, collapsing any dropdown that reads this
 * state.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import androidx.compose.runtime.MutableState

private class UbiDropdownListClose(
    private val expanded: MutableState<Boolean>
) : () -> Unit{
    override fun invoke() {
        expanded.value = false
    }
}
