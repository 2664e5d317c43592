/*
 * Fills a lazy list with one item view per group in the filtered list, which must be non-null when
 * invoked. A long press marks that row as selected, and onNavigateGroup is handed to each row
 * unchanged.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.group.UbiGroup
import com.melrorio.android.iotconsole.views.pages.home.components.groups_list.UbiGroupsListItemView

internal class UbiMyGroupsListContent(
  private val groupsFiltered: MutableState<List<UbiGroup>?>,
  private val selectedItemIndex: MutableState<Int?>,
  private val onNavigateGroup: (group: UbiGroup) -> Unit
) {
  operator fun invoke(scope: LazyListScope) {
    return scope.items(groupsFiltered.value!!.size) { index ->
      val group = groupsFiltered.value!![index]
      UbiGroupsListItemView(
        group = group,
        onLongPress = {
          selectedItemIndex.value = index
        },
        onNavigateGroup = onNavigateGroup
      )
    }
  }
}
