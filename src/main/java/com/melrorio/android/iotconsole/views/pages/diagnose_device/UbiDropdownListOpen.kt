/*
 * Callback that sets the shared expanded flag to true, so any dropdown reading it opens.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import androidx.compose.runtime.MutableState

private class UbiDropdownListOpen(
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expanded.value = true
    }
}
