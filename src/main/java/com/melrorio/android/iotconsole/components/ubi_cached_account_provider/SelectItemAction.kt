/*
 * Click callback that writes its captured index into the shared selection state, marking that row
 * as selected.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

import androidx.compose.runtime.MutableState

internal class SelectItemAction(
    private val idx: Int,
    private val selectedItemIndex: MutableState<Int?>
) : () -> Unit {

    override fun invoke() {
        selectedItemIndex.value = idx
    }
}
