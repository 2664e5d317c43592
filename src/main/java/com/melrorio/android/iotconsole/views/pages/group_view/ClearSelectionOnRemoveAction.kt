/*
 * Callable that sets the shared selected index to null, leaving no item selected.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

import androidx.compose.runtime.MutableState

class ClearSelectionOnRemoveAction(private val selectedItemIndex: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        selectedItemIndex.value = null
    }
}
