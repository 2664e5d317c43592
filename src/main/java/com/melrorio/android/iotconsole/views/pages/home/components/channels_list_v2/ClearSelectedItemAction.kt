/*
 * A plain callback that clears the shared selection by setting the stored row index to null.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2

import androidx.compose.runtime.MutableState

class ClearSelectedItemAction(private val selectedItemIndex: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        selectedItemIndex.value = null
    }
}
