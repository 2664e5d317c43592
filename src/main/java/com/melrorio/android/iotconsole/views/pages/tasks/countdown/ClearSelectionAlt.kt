/*
 * Clears the shared row selection when invoked, so that no list item stays selected.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

import androidx.compose.runtime.MutableState

internal class ClearSelectionAlt(
    private val selectedItemIndex: MutableState<Int?>
): () -> Unit {
    override fun invoke() {
        selectedItemIndex.value = null
    }
}
