/*
 * Shows groups as a scrolling list, or a centred placeholder when there are none. In a non-empty
 * list, each row gets a callback that stores its index in a remembered selection state. While that
 * index is set and its row is on screen, a popup near the row shows that group's actions. DataList
 * creates a coroutine scope, context and prompt state once and hands them to the popup content,
 * and the same prompt state drives the prompt provider drawn below the list.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.groups_list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.entities.group.UbiGroup

@Composable
fun UbiGroupsListView(
    groups: List<UbiGroup>,
    onNavigateGroup: (group: UbiGroup) -> Unit,
    onRefresh: suspend () -> Unit
) {
    // The empty case shows a centred placeholder.
    if (groups.isEmpty()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = rememberLazyListState(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            item(content = ComposableSingletonsUbiGroupsListView.lambda1)
        }
    } else {
        // Only a non-empty list reaches DataList, so the selection, popup and prompt state are
        // created only when there are groups.
        DataList(groups, onNavigateGroup, onRefresh)
    }
}

@Composable
fun DataList(
    groups: List<UbiGroup>,
    onNavigateGroup: (group: UbiGroup) -> Unit,
    onRefresh: suspend () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val promptProviderState = remember { UbiPromptProviderState() }

    // The caller wraps this list in its own pull-refresh box, which reloads the groups shown here.
    val listState = rememberLazyListState()
    // Index of the row whose action popup is open, or null for no popup. It stores a position, not
    // a group, so it refers to whatever group is at that position in the current list.
    val selectedItemIndex = remember { mutableStateOf<Int?>(null) }
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val screenHeight = configuration.screenHeightDp.dp
    val screenWidth = configuration.screenWidthDp.dp

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState
    ) {
        items(groups.size) { index ->
            val group = groups[index]
            // Each row's callback captures its own index, so tapping a row only sets the selection
            // and opens nothing directly.
            val onSelectItem = { selectedItemIndex.value = index }
            UbiGroupsListItemView(group, onSelectItem, onNavigateGroup)
        }
    }

    // Popup with the actions of the selected group, placed next to its visible list item
    selectedItemIndex.value?.let {
        // Layout info exists only for visible items, so if the selected row scrolls out of view
        // the popup disappears while the selection stays set.
        listState.layoutInfo.visibleItemsInfo.find { itemInfo ->
            itemInfo.index == it
        }?.let { selectedItem ->
            val offsetY = with(density) { selectedItem.offset.toDp().toPx().toInt() } + 50
            // Near the bottom the popup is lifted. With a 2000 px screen and an item offset of
            // 1600, offsetY is 1650 and 350 px remain, which is at most 500, so the popup goes at
            // 1590. An item at 200 gives 250, which is kept.
            val screenHeightOffset =
                (with(density) { screenHeight.toPx().toInt() } - offsetY).takeIf {
                    it <= 500
                }?.let {
                    offsetY - 60
                } ?: offsetY
            // The popup's left edge starts at half the screen width, so it opens on the right half
            // of the screen.
            val centerScreenX = with(density) { (screenWidth / 2).toPx().toInt() }

            // Tapping outside the popup clears the selection, which removes the popup on the next
            // composition.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(centerScreenX, screenHeightOffset),
                onDismissRequest = { selectedItemIndex.value = null },
                content = {
                    // A shared group offers removing the sharing; an own group offers edit and
                    // delete.
                    DataListItemContent(
                        groups = groups,
                        index = it,
                        selectedItemIndex = selectedItemIndex,
                        scope = coroutineScope,
                        context = context,
                        promptProviderState = promptProviderState,
                        onRefresh = onRefresh
                    )
                }
            )
        }
    }

    // Renders the rename prompt raised by the edit action.
    UbiPromptProvider(promptProviderState)

}

/**
 * Wraps the shared empty-data view without arguments.
 */
@Composable
fun EmptyList() {
    UbiEmptyDataView()
}
