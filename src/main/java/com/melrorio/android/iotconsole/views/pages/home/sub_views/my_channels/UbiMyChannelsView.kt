/*
 * Builds the "my channels" home tab, which lists channels from UbiMyChannelsListUiViewModel,
 * offers a sort action to the host screen and shows a sheet for picking a sorting order. Compose
 * keeps remembered state for the current order and for whether the sheet is shown. The sort action
 * opens the sheet, and each BuildSortingOrderItem row applies its order and closes it. A launched
 * effect loads the saved order from preferences under the same key that a row click writes back
 * to.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_home_context_actions.UbiHomeContextAction
import com.melrorio.android.iotconsole.entities.channel.v2.SortingOrder
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail.lastGatewayID
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own, so all state lives in the remembered values inside Compose.
 */
class UbiMyChannelsView {
    @Composable
    fun Compose(
        modifier: Modifier = Modifier,
        ubiMyChannelsListUiViewModel: UbiMyChannelsListUiViewModel = viewModel(),
        search: UbiSearchProviderPanelDataSheet = UbiSearchProviderPanelDataSheet.empty,
        onNavigateBack: () -> Unit,
        onNavigateChannel: (_channel: UbiChannel) -> Unit,
        onNavigateGateway: (_channel: UbiChannel, _gatewayId: String?) -> Unit,
        onContextActionsChange: (_contextActions: List<UbiHomeContextAction>) -> Unit,
        onSearchChange: (_sheet: UbiSearchProviderPanelDataSheet) -> Unit
    ) {
        // Runs on every recomposition, not only the first, so the shared gateway id from the
        // channel detail tab is cleared whenever this list is drawn.
        lastGatewayID.value = null
        val context = LocalContext.current
        // Each new uiState value from the view model triggers a recomposition of this view.
        val uiState = ubiMyChannelsListUiViewModel.uiState.collectAsState()

        // This scope is tied to the composition, so the sort action and row clicks stop running
        // once this view leaves the screen.
        val scope = rememberCoroutineScope()
        // Shared by the sort action, which sets it to true, and the sheet rows, which set it back
        // to false after a pick.
        val isPresentedSortingOrder = remember { mutableStateOf(false) }

        // The same key object is passed to the launched effect for reading and to the content for
        // writing, so both use one preference entry.
        val key = stringPreferencesKey("channelsSortingOrder")
        // ByStatus is shown until the saved order has been read in the first effect.
        val sortingOrder = remember { mutableStateOf(SortingOrder.ByStatus) }

        // Remembered so the action list and its OpenSortingOrderAction are built once and keep the
        // same scope and sheet state across recompositions.
        val contextActions = remember {
            mutableStateOf(
                listOf(
                    UbiHomeContextAction(
                        key = "MyChannels_sort",
                        labelStringKey = R.string.Sort,
                        icon = R.drawable.arrow_up_and_down_text_horizontal,
                        type = UbiHomeContextAction.ItemType.Explicit,
                        action = OpenSortingOrderAction(scope, isPresentedSortingOrder)
                    )
                )
            )
        }
        // Data
        LaunchedEffect(Unit) {
            // Reads the saved order, then follows channel and MQTT events for as long as this
            // list is shown, and publishes the sort action to the host once.
            startChannelsEffects(
                this,
                context,
                key,
                sortingOrder,
                ubiMyChannelsListUiViewModel,
                uiState,
                onContextActionsChange,
                contextActions
            )
        }

        // Handle action when view model changes.
        LaunchedEffect(ubiMyChannelsListUiViewModel) {
            // Keyed on the view model instance, so a new instance triggers a fresh reload and a
            // recomposition with the same one does not.
            ubiMyChannelsListUiViewModel.reload(context)
        }

        // Pull-to-refresh reloads the channels and waits for them.
        PageHelper.BuildPullRefreshBox(
            modifier = modifier,
            onRefresh = loadDataSyncRef(ubiMyChannelsListUiViewModel)
        ) {
            // The list (or a placeholder until the channels arrive) and the sorting sheet.
            UbiMyChannelsContent(
                search = search,
                onNavigateBack = onNavigateBack,
                onNavigateChannel = onNavigateChannel,
                onNavigateGateway = onNavigateGateway,
                onSearchChange = SearchChangeHandler(onSearchChange),
                uiState = uiState,
                sortingOrder = sortingOrder,
                isPresentedSortingOrder = isPresentedSortingOrder,
                scope = scope,
                context = context,
                preferenceKey = key,
            )()
        }
    }
}

/**
 * One row of the sorting sheet. Picking it applies and saves the order, then closes the sheet.
 */
@Composable
internal fun BuildSortingOrderItem(
    coroutineScope: CoroutineScope,
    context: Context,
    sortingOrderState: MutableState<SortingOrder>,
    preferencesKey: Preferences.Key<String>,
    isPresentedSheetState: MutableState<Boolean>,
    sortingOrder: SortingOrder,
) {
    // The whole full-width row is the tap target, not only the text.
    Row(
        modifier = Modifier
            .padding(vertical = 16.dp)
            .fillMaxWidth()
            .clickable {
                // Runs on the caller's scope, so the click handler returns at once and the work
                // stops if that scope is cancelled.
                coroutineScope.launch {
                    applySortingOrder(sortingOrder, context, sortingOrderState, preferencesKey, isPresentedSheetState)
                }
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // The label is a string resource id stored on each SortingOrder value.
        val title = stringResource(id = sortingOrder.label)
        val color = colorResource(id = R.color.melroRioPrimaryColor)

        // Example: while the state holds ByStatus, only the ByStatus row shows its title followed
        // by " ✓".
        if (sortingOrder == sortingOrderState.value) {
            Text(text = "$title ✓", modifier = Modifier, color = color)
        } else {
            Text(text = title, modifier = Modifier, color = color)
        }
    }
    // Drawn after every row, including the last one.
    Divider()
}
