package com.melrorio.android.iotconsole.views.pages.home.components.groups_list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderConfig
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.entities.group.UbiGroup
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups.loadData
import kotlinx.coroutines.launch

@Composable
fun UbiGroupsListView(
    groups: List<UbiGroup>,
    onNavigateGroup: (group: UbiGroup) -> Unit
) {
    // The empty case shows a centred placeholder and is not wrapped in the pull-refresh box.
    if (groups.isEmpty()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = rememberLazyListState(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            item { EmptyList() }
        }
    } else {
        DataList(groups, onNavigateGroup)
    }
}

@Composable
fun DataList(
    groups: List<UbiGroup>,
    onNavigateGroup: (group: UbiGroup) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val promptProviderState = UbiPromptProviderState()

    // Pulling down refreshes through context.loadData.
    PageHelper.BuildPullRefreshBox(
        modifier = Modifier,
        loadData = { context.loadData() },
    ) {
        val listState = rememberLazyListState()
        var selectedItemIndex by remember { mutableStateOf<Int?>(null) }
        val density = LocalDensity.current
        val configuration = LocalConfiguration.current
        val screenHeight = configuration.screenHeightDp.dp
        val screenWidth = configuration.screenWidthDp.dp

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState
        ) {
            // Items are keyed by position. The selection stores this index, and the popup reads
            // groups[it] back.
            items(groups.size) { index ->
                val group = groups[index]
                val onSelectItem = { selectedItemIndex = index }
                UbiGroupsListItemView(group, onSelectItem, onNavigateGroup)
            }
        }

        // Popup with the actions of the selected group, placed next to its visible list item
        selectedItemIndex?.let {
            // The popup is placed only while the selected item is in the visible layout. If it has
            // scrolled out of view, nothing is shown, but the selection stays set.
            listState.layoutInfo.visibleItemsInfo.find { itemInfo ->
                itemInfo.index == it
            }?.let { selectedItem ->
                val offsetY = with(density) { selectedItem.offset.toDp().toPx().toInt() } + 50
                // Shift the popup up by 60 px when 500 px or less remain below offsetY. For
                // example, on a 2000 px screen, offsetY 1600 leaves 400 px and becomes 1540. With
                // offsetY 350, 1650 px remain and it stays 350.
                val screenHeightOffset =
                    (with(density) { screenHeight.toPx().toInt() } - offsetY).takeIf {
                        it <= 500
                    }?.let {
                        offsetY - 60
                    } ?: offsetY
                // Half the screen width in pixels. With TopStart alignment, the popup's left edge
                // starts at the horizontal centre.
                val centerScreenX = with(density) { (screenWidth / 2).toPx().toInt() }

                Popup(
                    alignment = Alignment.TopStart,
                    offset = IntOffset(centerScreenX, screenHeightOffset),
                    onDismissRequest = { selectedItemIndex = null },
                    content = {
                        val group = groups[it]
                        group.id?.let { groupId ->

                            val buttonMoveSelectedToUnassigned = if (group.ownerStatus()
                                    .isOwnAble() && group.isUnassigned.not()
                            ) {
                                @Composable {
                                    UbiGroupActionButtonView(
                                        icon = R.drawable.app_ic_group_action_move_to_unassigned,
                                        iconTint = UbiTheme.color.textPrimary,
                                        text = stringResource(id = R.string.txt_move_channel_to_unassigned),
                                        textColor = UbiTheme.color.textPrimary,
                                        onClick = remember {
                                            {
                                                // Clear the selection first so the actions popup
                                                // closes before the confirmation prompt opens.
                                                selectedItemIndex = null
                                                promptProviderState.show(
                                                    UbiPromptProviderConfig(
                                                        description = context.getString(R.string.message_move_channel_to_unassigned),
                                                        onYes = {
                                                            coroutineScope.launch {
                                                                // Reload after moving so the list shows the new
                                                                // channel grouping.
                                                                context.moveSelectedChannelsToUnassignedGroup(
                                                                    groupId
                                                                )
                                                                context.loadData()
                                                            }
                                                        }
                                                    )
                                                )
                                            }
                                        }
                                    )
                                }
                            } else {
                                null
                            }

                            val buttonShareGroup = if (group.ownerStatus()
                                    .isOwnAble() && group.isUnassigned.not()
                            ) {
                                @Composable {
                                    UbiGroupActionButtonView(
                                        icon = R.drawable.app_ic_group_action_share,
                                        iconTint = UbiTheme.color.textPrimary,
                                        text = stringResource(id = R.string.txt_share),
                                        textColor = UbiTheme.color.textPrimary,
                                        onClick = remember {
                                            {
                                                // Close the popup before leaving for the share
                                                // screen.
                                                selectedItemIndex = null
                                                context.navigate(AppNavigationScreen.ShareGroup(Param(groupId)))
                                            }
                                        }
                                    )
                                }
                            } else {
                                null
                            }

                            // Edit and delete are hidden for the unassigned group, whatever its
                            // owner status.
                            val buttonEditGroup = if (group.isUnassigned) {
                                null
                            } else {
                                @Composable {
                                    UbiGroupActionButtonView(
                                        icon = R.drawable.app_ic_group_action_edit,
                                        iconTint = UbiTheme.color.textPrimary,
                                        text = stringResource(id = R.string.txt_edit),
                                        textColor = UbiTheme.color.textPrimary,
                                        onClick = remember {
                                            {
                                                selectedItemIndex = null
                                                context.navigate(
                                                    AppNavigationScreen.OwnEditGroup(
                                                        Param(groupId)
                                                    )
                                                )
                                            }
                                        }
                                    )
                                }
                            }

                            val buttonDeleteGroup = if (group.isUnassigned) {
                                null
                            } else {
                                @Composable {
                                    UbiGroupActionButtonView(
                                        icon = R.drawable.app_ic_group_action_delete,
                                        iconTint = UbiTheme.color.danger,
                                        text = stringResource(id = R.string.txt_delete_group),
                                        textColor = UbiTheme.color.danger,
                                        description = group.description,
                                        onClick = remember {
                                            {
                                                // Close the popup, then hand the whole list and the
                                                // group id to deleteGroup.
                                                selectedItemIndex = null
                                                context.deleteGroup(coroutineScope, groups, groupId)
                                            }
                                        }
                                    )
                                }
                            }

                            // listOfNotNull drops the buttons that don't apply, keeping the order
                            // move, share, edit, delete. For the unassigned group, only edit and
                            // delete are hidden, so an own-able unassigned group gets an empty
                            // list.
                            UbiBoxItemsView(
                                items = listOfNotNull(
                                    buttonMoveSelectedToUnassigned,
                                    buttonShareGroup,
                                    buttonEditGroup,
                                    buttonDeleteGroup
                                ),
                                title = stringResource(id = R.string.txt_actions),
                                description = group.description,
                                onClose = remember(selectedItemIndex) {
                                    {
                                        selectedItemIndex = null
                                    }
                                },
                                showsIndicator = true
                            )
                        }
                    }
                )
            }
        }

        // Renders the confirmation raised by promptProviderState.show from the move action.
        UbiPromptProvider(promptProviderState)
    }

}

@Composable
fun EmptyList() {
    UbiEmptyDataView()
}
