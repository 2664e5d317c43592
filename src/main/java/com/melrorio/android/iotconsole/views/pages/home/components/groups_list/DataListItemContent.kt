/*
 * Renders the action tile for one group of the list as a bordered 150dp box whose stacked 48dp
 * rows each start a group action. The group at index decides the content: a shared group gets a
 * single remove-sharing row, and an own group gets an edit row above a delete row. Every row
 * handler gets the same scope, context, index, selectedItemIndex and groupsState. That way the
 * handlers share the selection with the caller and the list state with each other, while onRefresh
 * reaches only the remove-sharing handler.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.groups_list

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.entities.group.UbiGroup
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups.DeleteGroupClick
import com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups.EditGroupClick
import com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups.UbiMyGroupsClearSelectionAltAction
import com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups.UbiMyGroupsRemoveSharingAction
import kotlinx.coroutines.CoroutineScope

/**
 * index must be valid for groups, because groups[index] is read directly and an out-of-range value
 * throws. selectedItemIndex is the caller's state, so any handler that changes it also changes
 * what the caller sees.
 */
@Composable
internal fun DataListItemContent(
    groups: List<UbiGroup>,
    index: Int,
    selectedItemIndex: MutableState<Int?>,
    scope: CoroutineScope,
    context: Context,
    promptProviderState: UbiPromptProviderState,
    onRefresh: suspend () -> Unit
) {
    // A shared group gets one 48dp row and an own group gets two. For example, an own group gives
    // 2 × 48 = 96dp, so the tile fits its rows exactly.
    val heightOfItem = if(groups[index].sharedAccessMark) 48.dp else 96.dp
    // The row actions of My groups take the list and the prompt as state holders.
    val groupsState = remember(groups) { mutableStateOf<List<UbiGroup>?>(groups) }
    // The holder's value is replaced by the newest promptProviderState on every recomposition, so
    // a handler that keeps the holder reads the current prompt provider. groupsState above, by
    // contrast, is rebuilt only when a different groups list arrives.
    val promptProviderStateHolder = rememberUpdatedState(promptProviderState)
    // A tap on the tile clears the selection. The action is remembered per selectedItemIndex state
    // object, so recompositions reuse it. The rows fill the tile's width and height, so taps on
    // them reach their own handlers instead.
    Box(
        modifier = Modifier
            .size(150.dp, heightOfItem)
            .border(
                width = 0.6.dp,
                color = MaterialTheme.colors.onSurface.copy(alpha = 0.12f),
                shape = RoundedCornerShape(8.dp)
            )
            .background(
                color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                shape = RoundedCornerShape(8.dp)
            )
            .clickable(onClick = remember(selectedItemIndex) { UbiMyGroupsClearSelectionAltAction(selectedItemIndex) }),
        contentAlignment = Alignment.TopStart
    ) {
        // The Column has no size of its own and stacks the rows from the top, so for an own group
        // the edit row sits above the delete row.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Shared groups only offer the trash action; own groups also get an edit action
            if(groups[index].sharedAccessMark) {
                // The single row for a shared group removes the sharing. It receives no
                // promptProviderState.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clickable(
                            onClick = UbiMyGroupsRemoveSharingAction(
                                scope, context, index, selectedItemIndex, groupsState, onRefresh
                            )
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With a null contentDescription the icon has no accessibility label, and the
                    // enclosing row handles the tap.
                    Icon(
                        painter = painterResource(R.drawable.trash),
                        modifier = Modifier
                            .size(30.dp),
                        contentDescription = null,
                        tint = colorResource(R.color.melroRioMutedColor)
                    )
                }
            }else {
                // EditGroupClick is called again on each recomposition rather than remembered like
                // the tile's clear action. It receives promptProviderStateHolder rather than the
                // holder's current value.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clickable(
                            onClick = EditGroupClick(
                                scope, context, index, selectedItemIndex, groupsState, promptProviderStateHolder
                            )
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The row's arrangement and alignment center the 30dp icon in its 48dp row.
                    Icon(
                        painter = painterResource(R.drawable.pencil),
                        modifier = Modifier
                            .size(30.dp),
                        contentDescription = null,
                        tint = colorResource(R.color.melroRioMutedColor)
                    )
                }
                // Delete runs DeleteGroupClick, a different handler from the shared trash row,
                // although both show the same trash icon.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clickable(
                            onClick = DeleteGroupClick(
                                scope, context, index, selectedItemIndex, groupsState
                            )
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This icon uses the same painter, size and tint as the shared-group trash
                    // icon, so only the branch taken tells the two delete paths apart.
                    Icon(
                        painter = painterResource(R.drawable.trash),
                        modifier = Modifier
                            .size(30.dp),
                        contentDescription = null,
                        tint = colorResource(R.color.melroRioMutedColor)
                    )
                }
            }
        }
    }
}
