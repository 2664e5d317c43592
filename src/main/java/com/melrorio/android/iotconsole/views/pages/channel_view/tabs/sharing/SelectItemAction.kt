/*
 * Click callback that writes its fixed row index into the shared selection state, replacing any
 * earlier selection.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing

import androidx.compose.runtime.MutableState

class SelectItemAction(
    private val selectedItemIndex: MutableState<Int?>,
    private val index: Int
) : () -> Unit {

    override fun invoke() {
        selectedItemIndex.value = index
    }

}
