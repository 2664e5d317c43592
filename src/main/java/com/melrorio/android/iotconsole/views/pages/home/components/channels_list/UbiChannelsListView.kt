/*
 * Shows a searchable, sorted list of channels, with a small popup of actions for the selected row.
 * A keyed effect filters and sorts the incoming channels into local state. That state chooses
 * between a loading placeholder, an empty view and a lazy list. Each row gets the selection state,
 * and a selected, visible row anchors a popup beside it. The popup's click handlers are built by
 * launcher functions that get the same list and selection state, plus a file-level options state
 * shared by every instance of this view.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider.UbiChannelViewOptionsProviderModifier
import com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider.UbiChannelViewOptionsProviderState
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.v2.SortingOrder
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.sortBy
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Top-level and private, so one state flow lives for the whole process and all instances of the
 * view read the same value.
 */
private val _ubiChannelViewOptionsProviderState = MutableStateFlow(UbiChannelViewOptionsProviderState())

/**
 * Read-only view of the flow above; this file only collects it.
 */
private val ubiChannelViewOptionsProviderState : StateFlow<UbiChannelViewOptionsProviderState>  = _ubiChannelViewOptionsProviderState.asStateFlow()

@Composable
fun UbiChannelsListView(
    channels: List<UbiChannel>?,
    refChannels: List<UbiChannel>,
    ubiParentChannel: UbiChannel? = null,
    searchText: String = "",
    sortingOrder: SortingOrder = SortingOrder.ByStatus,
    from: String?,
    onNavigateBack: () -> Unit,
    onNavigateChannel: (channel: UbiChannel) -> Unit,
    onNavigateGateway : (channel: UbiChannel, parentId: String?) -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Null means the filter has not run yet or no channels were given, and shows the loading
    // placeholder; an empty list shows the empty view.
    var channelsToShow = remember { mutableStateOf<List<UbiChannel>?>(null) }

    // The State object is kept as well as the delegated value because the launcher for the options
    // row takes the State itself.
    val channelViewOptionsProviderStateCollect = ubiChannelViewOptionsProviderState.collectAsState()
    val channelViewOptionsProviderState by channelViewOptionsProviderStateCollect

    // Decides whether the popup gets a second, trash row, and so whether it is one 48 dp row tall
    // or two.
    val hasParentChannel = ubiParentChannel != null
    val popupBoxHeight = if (hasParentChannel) 96.dp else 48.dp

    // Runs again whenever the channels, the search text or the sort order change. Name, serial and
    // product id match case-insensitively by substring, while channelId must equal the search text
    // exactly. An empty search text matches every channel, because contains("") is true. For
    // example, "ab" keeps a channel named "LAB-1". The non-short-circuit `or` evaluates all four
    // tests for each channel.
    LaunchedEffect(channels, searchText, sortingOrder) {
        channelsToShow.value = channels?.filter { channel ->
            return@filter channel.name.contains(searchText, true) or
                    (channel.fullSerial?:"").contains(searchText, true) or
                    (channel.productId?:"").contains(searchText, true) or
                    (channel.channelId == searchText)
        }?.sortBy(sortingOrder)

    }

    // The `!!` below holds because this branch is taken only when the value is non-null.
    if (channelsToShow.value == null) {
        UbiLoadingPlaceHolderView()
    }
    else if (channelsToShow.value!!.isEmpty()) {
        UbiEmptyDataView()
    }
    else {
        // Null means no popup. The value is an index into channelsToShow, not into the raw
        // channels.
        val selectedItemIndex = remember { mutableStateOf<Int?>(null) }
        val listState = rememberLazyListState()

        val density = LocalDensity.current
        val configuration = LocalConfiguration.current

        val screenWidth = configuration.screenWidthDp.dp
        val screenHeight = configuration.screenHeightDp.dp

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState
        ) {
            // The row count comes from the filtered list, so rows follow the search and sort
            // result.
            val itemsSize = channelsToShow.value!!.size
            // ChannelItemContent returns a function that is called at once with the item scope and
            // the row index.
            items(itemsSize) { index ->
                ChannelItemContent(
                    refChannels,
                    from,
                    onNavigateBack,
                    onNavigateChannel,
                    onNavigateGateway,
                    selectedItemIndex, channelsToShow
                )(this, index)
            }
        }

        // Given the shared state that UbiChannelViewOptionsLauncher also receives.
        UbiChannelViewOptionsProviderModifier(providerState = channelViewOptionsProviderState)

        // The popup exists only while an index is selected and that row is on screen. If the row
        // scrolls out of view, the offset becomes null and the popup hides, but the selection
        // stays set.
        selectedItemIndex.value?.let { selectedIndex ->

            // Only the row's offset is read (through derivedStateOf): reading layoutInfo itself recomposed
            // this view after every measure, which measured the list again, so the screen never settled.
            val foundOffset by remember(selectedIndex) {
                // Keyed on the selected index, so a new selection builds a fresh derived state
                // instead of tracking the old row.
                derivedStateOf { listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == selectedIndex }?.offset }
            }

            foundOffset?.let { foundOffset ->

                val height = with(density) { foundOffset.toDp().toPx().toInt() } + 50
                // The popup's left edge sits at the horizontal middle of the screen, in pixels.
                val width = with(density) { (screenWidth / 2).toPx().toInt() }

                // Move the popup up when the item is close to the bottom of the screen
                val isLess =  with(density) { screenHeight.toPx().toInt() - height } <=  500
                // For example, with a 2000 px screen and a height of 1600, 2000 − 1600 = 400 ≤
                // 500, so the popup goes to 1540 instead of 1600.
                val offsetY = if (isLess) { height - 60 }  else height

                // Dismissing the popup, such as by a tap outside it, clears the selection, and
                // that removes the popup on the next recomposition.
                Popup(alignment = Alignment.TopStart,
                    offset = IntOffset(width, offsetY),
                    onDismissRequest = { selectedItemIndex.value = null }) {

                    // A click on the box outside both rows clears the selection; the rows' own
                    // clickable handlers take clicks inside them.
                    Box(modifier = Modifier
                        .size(150.dp, popupBoxHeight)
                        .border(
                            BorderStroke(
                                0.6.dp,
                                MaterialTheme.colors.onSurface.copy(alpha = 0.12f)
                            ),
                            RoundedCornerShape(8.dp)
                        )
                        .background(color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                            shape = RoundedCornerShape(8.dp))
                        .clickable(
                            onClick = ClearItemSelectionAction(selectedItemIndex)
                        ),
                    ) {

                        Column {

                            // The trash row is built only when a parent channel was passed, which
                            // keeps it in step with the 96 dp box height.
                            if (hasParentChannel) {

                                // The launcher gets the parent channel, the filtered list and the
                                // selection, and returns the click handler for this row.
                                Row(modifier = Modifier
                                    .fillMaxWidth()
                                    .height(48.dp)
                                    .clickable(
                                        onClick = UnattachHubEntryLauncher(
                                            coroutineScope,
                                            ubiParentChannel,
                                            context,
                                            channelsToShow,
                                            selectedItemIndex
                                        )
                                    ), horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        painter = painterResource(id = R.drawable.trash),
                                        contentDescription = null,
                                        modifier = Modifier.size(30.dp),
                                        tint = colorResource(id = R.color.melroRioMutedColor)
                                    )
                                }

                                // Separates the trash row from the options row; it is shown only
                                // when both rows are present.
                                Divider()
                            }

                            // The options row is always present. Its launcher gets the collected
                            // options state along with the list and selection.
                            Row(modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .clickable(
                                    onClick = UbiChannelViewOptionsLauncher(
                                        coroutineScope,
                                        context,
                                        channelViewOptionsProviderStateCollect,
                                        channelsToShow,
                                        selectedItemIndex
                                    )
                                )
                            , horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically)
                            {
                                Icon(
                                    painter = painterResource(id = R.drawable.gear),
                                    contentDescription = null,
                                    modifier = Modifier.size(30.dp),
                                    tint = colorResource(id = R.color.melroRioMutedColor)
                                )
                            }

                        }
                    }


                }

            }
        }
    }
}
