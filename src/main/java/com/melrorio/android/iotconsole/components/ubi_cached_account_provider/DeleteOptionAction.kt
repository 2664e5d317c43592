/*
 * Deletion callback: invoking it launches a coroutine in scope that clears the selection, then
 * hands the option at the captured index to onClickDelete.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.extensions.ViewData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteOptionAction(
    private val scope: CoroutineScope,
    private val dataSheet: DataSheet,
    private val index: Int,
    private val selectedItemIndex: MutableState<Int?>,
    private val dataState: MutableState<ViewData<DataSheet>>
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            selectedItemIndex.value = null
            // The option is looked up only when the coroutine runs, so an index outside
            // dataSheet.options throws IndexOutOfBoundsException.
            onClickDelete(scope, dataState, dataSheet.options[index])
        }
    }
}
