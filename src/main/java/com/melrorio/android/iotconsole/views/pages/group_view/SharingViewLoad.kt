/*
 * A suspending wrapper that forwards the group, context and sharing-data state to loadData, moving
 * the group argument from first to last position.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.group.UbiGroup
import com.melrorio.android.iotconsole.entities.group.UbiGroupSharing

suspend fun sharingViewLoad(
    group: UbiGroup,
    context: Context,
    groupSharingData: MutableState<List<UbiGroupSharing>?>
) {
    loadData(context, groupSharingData, group)
}
