package com.melrorio.android.iotconsole.views.pages.tasks.schedule

import androidx.compose.runtime.MutableState

/**
 * Clears the selected item index when triggered.
 */
internal class ClearSelectionOnClick(
    private val selectedItemIndex: MutableState<Int?>,
) {
    /**
     * Clears the selection by setting the selected item index to null.
     */
    operator fun invoke() {
        // Null means no row is selected. Rows in ItemsBlock set their own index.
        selectedItemIndex.value = null
    }
}
