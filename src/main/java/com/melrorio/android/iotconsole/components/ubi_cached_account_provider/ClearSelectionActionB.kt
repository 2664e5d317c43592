/*
 * Clears the shared selection by setting the selected item index to null, as a no-argument
 * callback.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

import androidx.compose.runtime.MutableState

internal class ClearSelectionActionB(
    private val selectedItemIndex: MutableState<Int?>
) : () -> Unit {

    override fun invoke() {
        selectedItemIndex.value = null
    }
}
