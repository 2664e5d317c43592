/*
 * Shows the region sheet by setting its shared flag to true inside a coroutine launched on the IO
 * dispatcher, so the flag changes only after invoke returns.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class OpenRegionSheetAction(
    private val scope: CoroutineScope,
    private val isPresentedRegionSheetDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch(Dispatchers.IO) {
            isPresentedRegionSheetDelegate.value = true
        }
    }
}
