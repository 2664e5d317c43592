/*
 * Sets the shared selected index back to null when invoked, so no item stays selected.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields

import androidx.compose.runtime.MutableState

class ConfirmSelectionAction(private val selectedItemIndexState: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        selectedItemIndexState.value = null
    }
}
