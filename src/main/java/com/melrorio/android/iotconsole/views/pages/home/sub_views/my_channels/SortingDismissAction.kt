/*
 * Function object that hides the sorting-order presentation when invoked, by setting the flag to
 * false in a coroutine launched on the given scope.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SortingDismissAction(
    private val scope: CoroutineScope,
    private val isPresentedSortingOrder: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isPresentedSortingOrder.value = false
        }
    }
}
