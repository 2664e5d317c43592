/*
 * Clears the shared row selection when invoked, leaving no list item selected.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

import androidx.compose.runtime.MutableState

internal class ClearSelection(
    private val selectedItemIndex: MutableState<Int?>
): () -> Unit {
    override fun invoke() {
        selectedItemIndex.value = null
    }
}
