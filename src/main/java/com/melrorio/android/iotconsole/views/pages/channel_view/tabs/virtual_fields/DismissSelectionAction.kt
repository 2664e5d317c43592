/*
 * Sets the shared selected index back to null when invoked, which is the same effect as
 * ConfirmSelectionAction.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields

import androidx.compose.runtime.MutableState

class DismissSelectionAction(private val selectedItemIndexState: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        selectedItemIndexState.value = null
    }
}
