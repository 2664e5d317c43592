/*
 * Callable object that clears the shared selection by setting the index to null when invoked.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list

import androidx.compose.runtime.MutableState

class ClearItemSelectionAction(private val selectedItemIndex: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        selectedItemIndex.value = null
    }
}
