/*
 * Long-press handler that writes its row index into the shared selectedItemIndex state, replacing
 * any earlier selection.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import androidx.compose.runtime.MutableState

// Function0
internal class SelectIndexAction(
    private val index: Int,
    private val selectedItemIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        selectedItemIndex.value = index
    }
}
