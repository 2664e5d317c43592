/*
 * Callable object that writes its fixed row index into the shared selection state, so index 2 sets
 * it to 2.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list

import androidx.compose.runtime.MutableState

class ItemSelectAction(
    private val index: Int,
    private val selectedItemIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        selectedItemIndex.value = index
    }
}
