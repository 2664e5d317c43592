/*
 * Invoked as a plain function, it deselects any row by setting the shared selected index to null.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.loop

import androidx.compose.runtime.MutableState

internal class ClearSelectionAction(
    private val selectedItemIndex: MutableState<Int?>
) : () -> Unit {

    override fun invoke() {
        selectedItemIndex.value = null
    }

}
