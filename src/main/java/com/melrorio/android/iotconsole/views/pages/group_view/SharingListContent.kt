/*
 * Fills a lazy list with one UbiGroupSharingItemView per sharing, each given a long-press action
 * bound to its index and the shared selected-index state.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.melrorio.android.iotconsole.entities.group.UbiGroupSharing
import com.melrorio.android.iotconsole.views.pages.group_view.tabs.sharing.components.UbiGroupSharingItemView

class SharingListContent(
    private val groupSharingData: MutableState<List<UbiGroupSharing>?>,
    private val selectedItemIndex: MutableState<Int?>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The list must be non-null here, and its size sets the row count: three sharings give
        // rows 0 to 2.
        val sharingData = groupSharingData.value!!
        scope.items(sharingData.size) { index ->
            // The list is read again when each item is composed
            val sharing = groupSharingData.value!![index]
            UbiGroupSharingItemView(
                sharing,
                onLongPress = remember(selectedItemIndex, index) {
                    SelectSharingItemAction(index, selectedItemIndex)
                })
        }
    }
}
