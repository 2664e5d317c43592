/*
 * Removes a row from the shared row state by matching its id, then assigns a new list so readers
 * of the state see the change.
 */
package com.melrorio.android.iotconsole.components.ubi_mobiles_provider

import androidx.compose.runtime.MutableState

internal class RemoveMobileAction(
    private val mobileRows: MutableState<List<MobileRow>>,
    private val mobileRow: MobileRow,
) : () -> Unit {

    override fun invoke() {
        mobileRows.value = mobileRows.value.filterNot { it.id == mobileRow.id }
    }
}
