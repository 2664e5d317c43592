package com.melrorio.android.iotconsole.views.pages.tasks.schedule

import androidx.compose.runtime.MutableState

/**
 * Clears the selected item index when triggered.
 */
internal class ClearSelectionOnClickAlt(
    private val selectedItemIndex: MutableState<Int?>,
) {
    /**
     * Clears the selection by setting the selected item index to null.
     */
    operator fun invoke() {
        // Same effect as ClearSelectionOnClick, setting the selection back to null.
        selectedItemIndex.value = null
    }
}
