/*
 * Callable that clears the shared selected-index state, leaving no item selected.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import androidx.compose.runtime.MutableState

class ClearSelectionAction(
    private val selectedItemIndex: MutableState<Int?>
): () -> Unit{
    override fun invoke() {
        selectedItemIndex.value = null
    }

}
