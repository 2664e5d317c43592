/*
 * Shows a channel list that is filtered and sorted off the main thread, with a popup of actions
 * for the item the user selects. Effects keyed on the channel list, the search sheet and the
 * sorting order each start a prepare through launchLatestPrepare. That run calls filterChannels
 * and publishes the result into dataSheet, so a placeholder, an empty view, an error panel or the
 * list is rendered. The list keeps the selected item's index, which decides whether and where the
 * popup appears. The view-options provider state is held at file level, so every use of this
 * composable shares it.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2

import android.content.Context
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider.UbiChannelViewOptionsProviderModifier
import com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider.UbiChannelViewOptionsProviderState
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.v2.SortingOrder
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedState
import com.melrorio.android.iotconsole.entities.channel.v2.sortBy
import com.melrorio.android.iotconsole.extensions.ViewData
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Top-level flow, so one instance is shared by all callers and outlives any single composition of
 * the list.
 */
private val ubiChannelViewOptionsProviderStateFlow = MutableStateFlow(UbiChannelViewOptionsProviderState())
/**
 * Read-only view of the flow above, collected as Compose state by the list.
 */
private val ubiChannelViewOptionsProviderState = ubiChannelViewOptionsProviderStateFlow.asStateFlow()

/**
 * A non-null ubiParentChannel adds a delete row to the popup and doubles the popup's height;
 * refChannels and from are only passed on to each list item.
 */
@Composable
fun UbiChannelsListViewV2(
    channels: List<UbiChannel>,
    refChannels: List<UbiChannel>,
    ubiParentChannel: UbiChannel? = null,
    search: UbiSearchProviderPanelDataSheet = UbiSearchProviderPanelDataSheet.empty,
    sortingOrder: SortingOrder = SortingOrder.ByStatus,
    from: String?,
    onNavigateBack: () -> Unit,
    onNavigateChannel: (UbiChannel) -> Unit,
    onNavigateGateway: (UbiChannel, String?) -> Unit,
    onSearchChange: (UbiSearchProviderPanelDataSheet) -> Unit
) {
    // The context is needed off composition by remakeSearch and by the popup actions.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val ubiChannelViewOptionsProviderStateCollect = ubiChannelViewOptionsProviderState.collectAsState()
    // Starts as Pending so the loading placeholder shows until the first prepare publishes a
    // result.
    val dataSheet = remember { mutableStateOf<ViewData<DataSheet>>(ViewData.Pending) }
    // Holds the most recently launched prepare so launchLatestPrepare can cancel it before
    // starting another.
    val prepareJob = remember { mutableStateOf<Job?>(null) }

    // 96 dp fits two 48 dp rows (delete and options); outside a parent channel only the 48 dp
    // options row exists.
    val popupBoxHeight = if(ubiParentChannel != null) 96.0.dp else 48.0.dp
    val isInsideOfChannel = ubiParentChannel != null

    // Runs once on first composition; the keyed effects below also run then, so several prepares
    // start and each one cancels the one before.
    LaunchedEffect(key1 = Unit) {
        // remakeSearch runs on the IO dispatcher, so onSearchChange is invoked from a background
        // thread.
        scope.launch(Dispatchers.IO) {
            remakeSearch(context = context, onSearchChange = onSearchChange, sheet = search, channels = channels)
        }
        scope.launchLatestPrepare(prepareJob, dataSheet) {
            prepare(channels = channels, sheet = search, order = sortingOrder, dataSheet = it)
        }
    }

    LaunchedEffect(key1 = channels) {
        // Jobs go into the composable's scope, not the effect's, so a key change does not cancel
        // them; a newer prepare cancels the previous one before it can set dataSheet.
        scope.launch(Dispatchers.IO) {
            remakeSearch(context = context, onSearchChange = onSearchChange, sheet = search, channels = channels)
        }
        scope.launchLatestPrepare(prepareJob, dataSheet) {
            prepare(channels = channels, sheet = search, order = sortingOrder, dataSheet = it)
        }
    }

    // A new search only refilters; it does not rebuild the search sheet, which avoids calling
    // onSearchChange again for a sheet that came from it.
    LaunchedEffect(key1 = search) {
        scope.launchLatestPrepare(prepareJob, dataSheet) {
            prepare(channels = channels, sheet = search, order = sortingOrder, dataSheet = it, updatedSheet = search)
        }
    }

    // The lambda captures the channels and search of the recomposition that changed the order.
    LaunchedEffect(key1 = sortingOrder) {
        scope.launchLatestPrepare(prepareJob, dataSheet) {
            prepare(channels = channels, sheet = search, order = sortingOrder, dataSheet = it, updatedOrder = sortingOrder)
        }
    }

    // Rendering follows the latest published ViewData; any other subtype draws nothing.
    dataSheet.value.let {
        when(it) {
            is ViewData.Pending -> UbiLoadingPlaceHolderView()
            is ViewData.Ready -> {
                // No matches shows the empty-data view centered in the list.
                if(it.data.channelsFiltered.isEmpty()) {
                    // A single centered item fills the whole area, so the empty-data view sits in
                    // the middle of the screen.
                    LazyColumn(modifier = Modifier.fillMaxSize(),
                               state = rememberLazyListState(),
                               verticalArrangement = Arrangement.Center,
                               horizontalAlignment = Alignment.CenterHorizontally, content = {
                                   item(content = ComposableSingletonsUbiChannelListViewV2Kt.lambda1)
                               })
                } else {
                    // Only the filtered and sorted list reaches the list builder; the popup
                    // actions index into this same list.
                    BuildDataList(refChannels = refChannels,
                                  from = from,
                                  onNavigateBack = onNavigateBack,
                                  onNavigateChannel = onNavigateChannel,
                                  onNavigateGateway = onNavigateGateway,
                                  ubiChannelViewOptionsProviderStateCollect = ubiChannelViewOptionsProviderStateCollect,
                                  popupBoxHeight = popupBoxHeight,
                                  isInsideOfChannel = isInsideOfChannel,
                                  scope = scope,
                                  channel = ubiParentChannel,
                                  context = context,
                                  channels = it.data.channelsFiltered )
                }
            }
            is ViewData.Error -> UbiMessagePanel( message = it.error, type = MessageType.Error )
            else -> {}
        }
    }

}

/**
 * Draws the lazy list, applies the view-options provider, and anchors the action popup at the
 * selected visible row.
 */
@Composable
private fun BuildDataList(refChannels: List<UbiChannel>,
                          from: String?,
                          onNavigateBack: () -> Unit,
                          onNavigateChannel: (UbiChannel) -> Unit,
                          onNavigateGateway: (UbiChannel, String?) -> Unit,
                          ubiChannelViewOptionsProviderStateCollect: State<UbiChannelViewOptionsProviderState>,
                          popupBoxHeight: Dp,
                          isInsideOfChannel: Boolean,
                          scope: CoroutineScope,
                          channel: UbiChannel?,
                          context: Context,
                          channels: List<UbiChannel>) {
    // Index into channels of the row whose popup is open; null means no popup. It is handed to
    // each row and to the actions, which set or clear it.
    val selectedChannel = remember { mutableStateOf<Int?>(null) }
    // Kept here because the popup position is read from this state's layout info.
    val listState = rememberLazyListState()
    val localDensity = LocalDensity.current
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    val screenHeightDp = LocalConfiguration.current.screenHeightDp.dp

    LazyColumn(modifier = Modifier.fillMaxSize(),
               state = listState) {
        // ChannelListItemContent returns a function that is then called with the item scope and
        // the index.
        items(channels.size) { index ->
            ChannelListItemContent(channels = channels,
                                   refChannels = refChannels,
                                   from = from,
                                   onNavigateBack = onNavigateBack,
                                   onNavigateChannel = onNavigateChannel,
                                   onNavigateGateway = onNavigateGateway,
                                   selectedItemIndex = selectedChannel)(this, index)
        }
    }
    // Applied on every recomposition with the latest collected provider state.
    UbiChannelViewOptionsProviderModifier(providerState = ubiChannelViewOptionsProviderStateCollect.value)

    // The popup appears only while the selected row is laid out on screen; after the row is
    // scrolled away, find returns null and no popup is drawn, but the selection stays set.
    selectedChannel.value?.let { value ->
        listState.layoutInfo.visibleItemsInfo.find { item -> item.index == value }
            ?.let { item ->
                // Show the options popup at the selected item, shifted up when it is close to the bottom of the screen
                val offsetDp = with(localDensity) { item.offset.toDp().toPx() } .toInt() + 50
                // Half the screen width in pixels, so the popup's left edge starts at mid-screen.
                val offsetScreenWidth = with(localDensity) { (screenWidth / 2).toPx() }.toInt()
                val screenHeightPx = with(localDensity) { screenHeightDp.toPx() }.toInt()
                // Within 500 px of the screen bottom the popup moves up 60 px; e.g. a screen
                // height of 2000 px and an offset of 1650 leave 350, which is at most 500, so the
                // offset becomes 1590.
                val offsetDpAdded = if(screenHeightPx - offsetDp <= 500 ) offsetDp - 60 else offsetDp
                // Dismissing the popup (for example by tapping outside) clears the selection; the
                // lambda is remembered per selection state so its identity is kept across
                // recompositions.
                Popup( alignment = Alignment.TopStart,
                       offset = IntOffset(offsetScreenWidth, offsetDpAdded),
                       onDismissRequest = remember(key1 = selectedChannel) { { selectedChannel.value = null } } ) {
                    // Tapping the popup body outside its rows also clears the selection, through
                    // the action object remembered per state.
                    Box(modifier = Modifier.size(150.dp, popupBoxHeight)
                                            .border(BorderStroke(0.6.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.12f)), shape = RoundedCornerShape(8.0.dp))
                                            .background(color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, shape = RoundedCornerShape(8.0.dp))
                                            .clickable(onClick = remember(key1 = selectedChannel) { ClearSelectedItemAction(selectedChannel) }),
                        contentAlignment = Alignment.TopStart) {
                        Column {
                            // Delete is offered only inside a parent channel, which is passed to
                            // UnattachEntryAction.
                            if(isInsideOfChannel) {
                                Row(modifier = Modifier.fillMaxWidth().height(48.0.dp).clickable {
                                    // The action is built with the current filtered list and the
                                    // parent channel, then invoked at once; it gets the selection
                                    // state so it can read or clear the index.
                                    UnattachEntryAction(scope = scope, channels = channels, ubiParentChannel = channel, context = context, selectedItemIndexState = selectedChannel)()
                                }, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                                    Icon(modifier = Modifier.size(30.dp),  painter = painterResource(id = R.drawable.trash), contentDescription = null, tint = colorResource(
                                        id = R.color.melroRioMutedColor
                                    ))
                                }
                                Divider()
                            }
                            Row(modifier = Modifier.fillMaxWidth().height(48.0.dp).clickable {
                                 // The options action gets the collected provider state and the
                                 // selection.
                                 OpenChannelOptionsAction(scope = scope, channels = channels, context = context, channelViewOptionsProviderState = ubiChannelViewOptionsProviderStateCollect, selectedItemIndex = selectedChannel)()
                            }, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                                Icon( modifier = Modifier.size(30.dp), painter = painterResource(id = R.drawable.gear), contentDescription = null, tint = colorResource(
                                    id = R.color.melroRioMutedColor
                                ))
                            }
                        }
                    }
                }
            }
    }
}

// A non-empty search pattern takes precedence over the state and product filters
private fun filterChannels(channels: List<UbiChannel>, sheet: UbiSearchProviderPanelDataSheet, order: SortingOrder) : List<UbiChannel> {
    // Trimmed, so a pattern of only spaces counts as no search and the filters apply instead.
    val pattern = sheet.pattern.trim()

    if(pattern.isNotEmpty()) {
        val resultSearch = mutableListOf<UbiChannel>()
        channels.forEach {
            // Name, serial and product id match as case-insensitive substrings; a null serial or
            // product id never matches a non-empty pattern.
            val matchName = it.name.contains(other = pattern, ignoreCase = true)
            val emptySerial = it.fullSerial ?: ""
            val emptyProductId =  it.productId ?: ""
            val matchSerial = emptySerial.contains(other = pattern, ignoreCase = true)
            val matchProductId = emptyProductId.contains(other = pattern, ignoreCase = true)
            // The channel id must equal the trimmed pattern exactly, including case.
            val matchDirectId  = it.channelId == pattern
            if(matchName || matchDirectId || matchSerial || matchProductId)
                resultSearch.add(it)
        }
        // Search results are sorted by the same order as filtered results.
        return resultSearch.sortBy(order)
    } else {
        // With no pattern, the list passes through unchanged unless the sheet's filter type is the
        // channel filter.
        var result = channels

        (sheet.filterType as? UbiSearchProviderPanelDataSheet.FilterType.Channels)?.let {

            // A group with nothing checked adds no constraint; an unchecked state group keeps
            // every state.
            val isThereAnyStateFilter = it.states.any { i -> i.checked }

            if(isThereAnyStateFilter) {
                val checkedStates = it.states.filter { i -> i.checked }
                // Checked states are ORed within the group, e.g. states A and B checked keep
                // channels whose computed state key is A or B.
                result = result.filter { i -> checkedStates.any { i2 -> i2.value == i.computedState.key } }
            }

            // The product group is ANDed with the state group: A or B checked plus product P keeps
            // only channels in A or B whose productId is P.
            val isThereAnyProduct = it.productIds.any { i -> i.checked }

            if(isThereAnyProduct) {
                val checkedProductsIds = it.productIds.filter { i -> i.checked }
                result = result.filter { i -> checkedProductsIds.any { i2 ->  i2.value == i.productId } }
            }
        }

        return result.sortBy(order)
    }
}

/**
 * Cancels the previous job, then runs the new prepare on IO into a private holder so a half-built
 * result is never seen.
 */
private fun CoroutineScope.launchLatestPrepare(lastJob: MutableState<Job?>,
                                               dataSheet: MutableState<ViewData<DataSheet>>,
                                               run: (MutableState<ViewData<DataSheet>>) -> Unit) {
    // Cancellation does not interrupt run, which does not suspend; it takes effect at the switch
    // to Main below, so a superseded job does not publish.
    lastJob.value?.cancel()
    lastJob.value = launch(Dispatchers.IO) {
        // A fresh holder per job; only the Main-thread write below touches the shared dataSheet.
        val result = mutableStateOf<ViewData<DataSheet>>(ViewData.Pending)
        run(result)
        // dataSheet is written only on the main thread, so composition reads a complete value.
        withContext(Dispatchers.Main) { dataSheet.value = result.value }
    }
}

/**
 * Rebuilds the search sheet from the current channels and hands it to the caller; if the caller
 * passes it back as search, the search-keyed effect refilters.
 */
private fun remakeSearch(context: Context,
                         onSearchChange: (UbiSearchProviderPanelDataSheet) -> Unit,
                         sheet: UbiSearchProviderPanelDataSheet,
                         channels: List<UbiChannel>) {
    // The channel variant of the data-sheet type tells remakeSearch which data to build its
    // choices from.
    onSearchChange(sheet.remakeSearch(context, UbiSearchProviderPanelDataSheet.DataSheetType.Channels(channels)))
}

/**
 * Each non-null updated value overrides its base argument; the result is always published as
 * Ready, and this function never produces Error.
 */
private fun prepare(channels: List<UbiChannel>,
                    sheet: UbiSearchProviderPanelDataSheet,
                    order: SortingOrder, dataSheet: MutableState<ViewData<DataSheet>>,
                    updatedChannels: List<UbiChannel>? = null,
                    updatedSheet: UbiSearchProviderPanelDataSheet? = null,
                    updatedOrder: SortingOrder? = null) {

    // The filter runs with the overrides applied, e.g. the order-keyed effect passes the same
    // order as both order and updatedOrder.
    val foundChannels = filterChannels( channels = updatedChannels ?: channels,
                                        sheet = updatedSheet ?: sheet,
                                        order = updatedOrder ?: order)
    dataSheet.value = ViewData.Ready(DataSheet(channelsFiltered = foundChannels))
}
