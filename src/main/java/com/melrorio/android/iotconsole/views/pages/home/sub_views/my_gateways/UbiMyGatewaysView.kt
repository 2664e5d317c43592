/*
 * Shows the user's gateways in a pull-to-refresh list, with a loading placeholder until the first
 * load finishes. On first composition it loads the data, reloads whenever a ChannelsChanged event
 * arrives, and clears the page's context actions. Pull-to-refresh runs the same loader. loadData
 * fills refChannels first and then derives the gateway list from it. Both states are shared with
 * the list view.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_gateways

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_home_context_actions.UbiHomeContextAction
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.all
import com.melrorio.android.iotconsole.entities.channel.v2.allGateways
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2.UbiChannelsListViewV2
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UbiMyGatewaysView(
    modifier: Modifier = Modifier,
    search: UbiSearchProviderPanelDataSheet = UbiSearchProviderPanelDataSheet.empty,
    onContextActionsChange: (List<UbiHomeContextAction>) -> Unit,
    onNavigateBack: () -> Unit,
    onNavigateChannel: (UbiChannel) -> Unit,
    onNavigateGateway: (parent: UbiChannel, gatewayId: String?) -> Unit,
    onSearchChange: (UbiSearchProviderPanelDataSheet) -> Unit,
) {
    val context = LocalContext.current
    // Jobs launched on this scope are cancelled when the view leaves composition.
    val scope = rememberCoroutineScope()

    // data
    val refChannels = remember { mutableStateOf(listOf<UbiChannel>()) }
    // Null means no successful load yet, which keeps the loading state apart from an empty result.
    val channels = remember { mutableStateOf<List<UbiChannel>?>(null) }

    // update ui
    LaunchedEffect(Unit) {
        // The jobs belong to the remembered scope, not to this block, so withContext returns at
        // once and the jobs run in the scope's own context.
        withContext(Dispatchers.IO) {
            scope.launch {
                loadData(context, refChannels, channels)
            }
            scope.launch {
                // This collection only stops when the scope is cancelled. Each ChannelsChanged
                // event triggers a full reload, and other events are ignored.
                UbiEventSystem.singleton.eventsGeneric.collect { evnt ->
                    if (evnt == UbiGenericEvent.ChannelsChanged) {
                        loadData(context, refChannels, channels)
                    }
                }
            }
            scope.launch {
                // This page supplies no context actions, so it replaces any left by a previous
                // page with an empty list.
                onContextActionsChange(listOf())
            }
        }
    }

    // content
    PageHelper.BuildPullRefreshBox(modifier = modifier, onRefresh = { loadData(context, refChannels, channels) }) {
        val channelsInner = channels.value
        // After one successful load, an empty list still shows the list view rather than the
        // placeholder.
        if (channelsInner != null) {
            UbiChannelsListViewV2(
                channels = channelsInner,
                refChannels = refChannels.value,
                search = search,
                from = null,
                onNavigateBack = onNavigateBack,
                onNavigateChannel = onNavigateChannel,
                onNavigateGateway = onNavigateGateway,
                onSearchChange = { onSearchChange(it) },
            )
        } else {
            UbiLoadingPlaceHolderView()
        }
    }
}

private suspend fun loadData(
    context: Context,
    refChannels: MutableState<List<UbiChannel>>,
    channels: MutableState<List<UbiChannel>?>,
) {
    try {
        // refChannels must be set first, because allGateways reads refChannels.value on the next
        // line.
        refChannels.value = withContext(Dispatchers.IO) { UbiChannel.all(context = context) }
        channels.value = withContext(Dispatchers.IO) { UbiChannel.allGateways(context = context, channels = refChannels.value) }
    } catch (e: Exception) {
        // A failure leaves each unassigned state unchanged, so before any success channels stays
        // null and the placeholder remains.
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}
