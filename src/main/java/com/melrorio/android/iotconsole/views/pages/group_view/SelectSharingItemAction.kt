/*
 * When invoked, writes its fixed index into the shared selection state, replacing any earlier
 * selection.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

import androidx.compose.runtime.MutableState

class SelectSharingItemAction(
    private val index: Int,
    private val selectedItemIndex: MutableState<Int?>
) : (() -> Unit) {
    override fun invoke() {
        selectedItemIndex.value = index
    }
}
