/*
 * Callable that drops the user-rule selection by setting the shared index state to null.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import androidx.compose.runtime.MutableState

class ClearUserSelectionAction(
    private val selectedItemIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        selectedItemIndex.value = null
    }
}
