/*
 * Clears the shared selection by setting the index to null, usable as a no-argument callback.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing

import androidx.compose.runtime.MutableState

class ClearSelectionForRemoveAction(
    private val selectedItemIndex: MutableState<Int?>
) : () -> Unit {

    override fun invoke() {
        selectedItemIndex.value = null
    }

}
