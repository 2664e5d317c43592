/*
 * Marks the row at the captured index as selected by writing that index into the shared selection
 * state.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

import androidx.compose.runtime.MutableState

internal class SelectItemAction(
    private val index: Int,
    private val selectedItemIndex: MutableState<Int?>
): () -> Unit {
    override fun invoke() {
        selectedItemIndex.value = index
    }
}
