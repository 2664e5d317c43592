/*
 * Invoking it sets the shared selected index to null, leaving no row selected, the same as
 * ClearSelectionAction.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.loop

import androidx.compose.runtime.MutableState

internal class ClearSelectionFromItemAction(
    private val selectedItemIndex: MutableState<Int?>,
) : () -> Unit {

    override fun invoke() {
        selectedItemIndex.value = null
    }

}
