/*
 * Removes sharing from the group at a fixed position in the filtered list. invoke only launches a
 * coroutine on the given scope and returns; inside it, the selection is cleared before the group
 * is fetched and passed with reload to removeGroupSharing.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.group.UbiGroup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UbiMyGroupsRemoveSharingAction(
  private val scope: CoroutineScope,
  private val context: Context,
  private val index: Int,
  private val selectedItemIndex: MutableState<Int?>,
  private val groupsFiltered: MutableState<List<UbiGroup>?>,
  // Reloads the list the action sits in (null: My groups).
  private val reload: (suspend () -> Unit)? = null
) : () -> Unit {
  override fun invoke() {
    scope.launch {
      selectedItemIndex.value = null
      // Read when the coroutine runs, so the list must be non-null at that point.
      val group = groupsFiltered.value!![index]
      removeGroupSharing(
        context = context,
        group = group,
        reload = reload
      )
    }
  }
}
