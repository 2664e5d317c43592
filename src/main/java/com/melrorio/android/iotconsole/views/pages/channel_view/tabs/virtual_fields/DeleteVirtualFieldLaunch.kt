/*
 * Deletes the virtual field at a fixed list position on an IO coroutine, after first clearing the
 * shared selected index.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteVirtualFieldLaunch(
    private val scope: CoroutineScope,
    private val context: Context,
    private val index: Int,
    private val selectedItemIndexState: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        scope.launch(Dispatchers.IO) {
            selectedItemIndexState.value = null
            // The field is looked up in virtualFields only when the coroutine runs, so
            // virtualFields must be non-null and index must still be in range then.
            deleteVirtualField(context, virtualFields.value!![index])
        }
    }
}
