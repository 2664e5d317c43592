package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.stringKey
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_home_context_actions.UbiHomeContextAction
import com.melrorio.android.iotconsole.entities.channel.v2.SortingOrder
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail.lastGatewayID
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class UbiMyChannelsView {
    @Composable
    fun Compose(
        modifier: Modifier = Modifier,
        ubiMyChannelsListUiViewModel: UbiMyChannelsListUiViewModel = viewModel(),
        search: UbiSearchProviderPanelDataSheet = UbiSearchProviderPanelDataSheet.empty,
        onNavigateBack: () -> Unit,
        onNavigateChannel: (_channel: UbiChannel) -> Unit,
        onNavigateGateway: (_channel: UbiChannel, _gatewayId: String) -> Unit,
        onContextActionsChange: (_contextActions: List<UbiHomeContextAction>) -> Unit,
        onSearchChange: (_sheet: UbiSearchProviderPanelDataSheet) -> Unit
    ) {
        // Runs on every recomposition, not just on entry, so the shared gateway id stays cleared
        // the whole time this list is on screen.
        lastGatewayID.value = null
        val context = LocalContext.current
        val uiState by ubiMyChannelsListUiViewModel.uiState.collectAsState()

        val scope = rememberCoroutineScope()
        val isPresentedSortingOrder = remember { mutableStateOf(false) }

        // The same key is read at startup and written when the user picks an order; both must use
        // this name for the choice to persist.
        val key = stringKey("channelsSortingOrder")
        // Shows ByStatus until the saved preference has been read in the effect below.
        var sortingOrder = remember { mutableStateOf(SortingOrder.ByStatus) }

        // Remembered so the host gets the same action list on every recomposition; the action only
        // flips the flag that opens the sorting sheet.
        val contextActions = remember {
            mutableStateOf(
                listOf(
                    UbiHomeContextAction(
                        id = "MyChannels_sort",
                        nameResId = R.string.Sort,
                        iconResId = R.drawable.arrow_up_and_down_text_horizontal,
                        type = UbiHomeContextAction.ItemType.Explicit,
                        onAction = {
                            scope.launch {
                                isPresentedSortingOrder.value = true
                            }
                        }
                    )
                )
            )
        }
        // Data
        LaunchedEffect(Unit) {
            // first() reads the stored value once instead of observing it; with nothing saved, the
            // ByStatus name is used.
            val savedID = context.getUserPreference(key, SortingOrder.ByStatus.name).first()
            sortingOrder.value = SortingOrder.fromString(savedID)

            // uiState is the value seen when this effect launched. The effect is keyed on Unit, so
            // later state changes do not re-run this check.
            if (uiState is UbiPageUiState.Success) {
                ubiMyChannelsListUiViewModel.handlePageAction(UbiPageAction.LoadPageData(refreshCacheFirst = false))
            }

            // Publishes the sort action to the host once, after the saved order is applied.
            onContextActionsChange(contextActions.value)
        }

        // Handle action when view model changes.
        LaunchedEffect(ubiMyChannelsListUiViewModel) {
            // Loads whenever the view model instance changes, including the first composition.
            ubiMyChannelsListUiViewModel.handlePageAction(UbiPageAction.LoadPageData(refreshCacheFirst = false))
        }

        @Composable
        fun BuildSortingOrderItem(order: SortingOrder) {
            Row(
                modifier = Modifier
                    .padding(vertical = 16.dp)
                    .fillMaxWidth()
                    .clickable {
                        // The order is set before saving so the check mark moves at once; the
                        // sheet closes only after the save call returns.
                        scope.launch {
                            sortingOrder.value = order
                            context.saveUserPreference(key, sortingOrder.value.name)
                            //Dismiss
                            isPresentedSortingOrder.value = false
                        }
                    },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                val title = stringResource(id = order.label)
                val color = colorResource(id = R.color.melroRioPrimaryColor)

                // The check mark marks only the order currently in effect.
                if (order == sortingOrder.value) {
                    Text(text = "$title ✓", modifier = Modifier, color = color)
                } else {
                    Text(text = title, modifier = Modifier, color = color)
                }
            }
            Divider()
        }

        // Pull-to-refresh reloads with refreshCacheFirst = false, the same as the initial loads.
        PageHelper.BuildPullRefreshBox(
            modifier = modifier,
            refreshAction = {
                ubiMyChannelsListUiViewModel.handlePageAction(UbiPageAction.LoadPageData(refreshCacheFirst = false))
            }
        ) {
            // Retry and expiry do nothing here; only the success state renders content.
            UbiPageUiState.BuildView(
                state = uiState,
                modifier = Modifier.fillMaxSize(),
                onRetry = {},
                onSuccess = { data ->
                    ChannelsListPanel(
                        modifier = Modifier.fillMaxSize(),
                        keyword = search.value,
                        channels = data,
                        onNavigateBack = onNavigateBack,
                        onNavigateChannel = onNavigateChannel,
                        onNavigateGateway = onNavigateGateway,
                    )
                },
                onExpired = {},
            )
            //sorting order list popup panel
            UbiBottomSheet(
                showSheet = isPresentedSortingOrder.value,
                onShowSheetChange = { isPresentedSortingOrder.value = it },
                sheetContent = {
                    LazyColumn {
                        // Labels serve as item keys, so each SortingOrder needs a distinct label,
                        // because LazyColumn rejects duplicate keys.
                        items(SortingOrder.values(), key = { it.label }) { option ->
                            BuildSortingOrderItem(order = option)
                        }
                    }
                },
                closeButton = {
                    ButtonCompat(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { isPresentedSortingOrder.value = false },
                        interactionSource = remember { MutableInteractionSource() },
                        backgroundColor = WhiteColor
                    ) {
                        Text(
                            text = stringResource(id = R.string.General_Cancel),
                            style = LocalTextStyle.current.copy(
                                color = colorResource(R.color.melroRioPrimaryColor), fontSize = 18.sp
                            ),
                        )
                    }
                })
        }
    }
}
