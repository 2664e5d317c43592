/*
 * Suspending step that clears the selection, looks up the group at index in the filtered list,
 * then passes that group to deleteGroup.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.group.UbiGroup

internal class DeleteGroupCoroutine(
    private val context: Context,
    private val index: Int,
    private val selectedItemIndex: MutableState<Int?>,
    private val groupsFiltered: MutableState<List<UbiGroup>?>,
) {
    suspend operator fun invoke() {
        // Clear the selected item.
        selectedItemIndex.value = null
        // Throws if the filtered list is null or index is out of range, and by then the selection
        // has already been cleared.
        val group = groupsFiltered.value!![index]
        deleteGroup(context, group)
    }
}
