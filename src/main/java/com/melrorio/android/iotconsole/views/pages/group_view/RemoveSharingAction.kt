/*
 * Callable that launches a coroutine which clears the selected index, then hands the sharing at a
 * fixed index, with the list state, group and context, to removeSharing.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.group.UbiGroup
import com.melrorio.android.iotconsole.entities.group.UbiGroupSharing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RemoveSharingAction(
    private val scope: CoroutineScope,
    private val index: Int,
    private val group: UbiGroup,
    private val selectedItemIndex: MutableState<Int?>,
    private val groupSharingData: MutableState<List<UbiGroupSharing>?>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // The work runs in the launched coroutine, so invoke returns before the selection is
        // cleared.
        scope.launch {
            // Clear the selection before the sharing at the given index is removed
            selectedItemIndex.value = null
            // The lookup happens when the coroutine runs, so at that point the list must be
            // non-null and hold more than index entries.
            val sharing = groupSharingData.value!![index]

            removeSharing(
                context,
                groupSharingData,
                sharing,
                group
            )
        }
    }
}
