/*
 * Suspending step that clears the selection, takes the group at index from the filtered list, then
 * hands it to editGroup with the current prompt provider state.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.entities.group.UbiGroup

internal class EditGroupCoroutine(
    private val context: Context,
    private val index: Int,
    private val selectedItemIndex: MutableState<Int?>,
    private val groupsFiltered: MutableState<List<UbiGroup>?>,
    private val promptProviderState: State<UbiPromptProviderState>,
) {
    suspend operator fun invoke() {
        // Clear the selected item.
        selectedItemIndex.value = null
        // Needs a non-null filtered list with index in range, or this throws.
        val group = groupsFiltered.value!![index]
        editGroup(context, group, promptProviderState.value)
    }
}
