/*
 * Shows the channels that other users have shared with the current user. On first composition it
 * fetches sharing records on the IO dispatcher, pulls each record's channel into a second list,
 * and keeps both lists in remembered state. It clears the home context actions once that first
 * load ends. A loading placeholder shows until both lists are non-null; after that, a
 * pull-to-refresh box wraps the channel list, and refreshing reruns the same loader.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.other_channels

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
import com.melrorio.android.iotconsole.components.ubi_home_context_actions.UbiHomeContextAction
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSharing
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2.UbiChannelsListViewV2
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UbiOthersChannelsView(
    search: UbiSearchProviderPanelDataSheet = UbiSearchProviderPanelDataSheet.empty,
    onContextActionsChange: (actions: List<UbiHomeContextAction>) -> Unit,
    onNavigateBack: () -> Unit,
    onNavigateChannel: (UbiChannel) -> Unit,
    onNavigateGateway:(channel: UbiChannel, gatewaySn: String?) -> Unit,
    onSearchChange: (UbiSearchProviderPanelDataSheet) -> Unit,
) {
    val currentContext = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null means "not loaded yet"; the view stays on the placeholder while either list is null.
    val channelsSharingListState = remember { mutableStateOf<List<UbiChannelSharing>?>(null) }
    val channels =
        remember { mutableStateOf<List<UbiChannel>?>(null) }

    LaunchedEffect(Unit) {
        // Fetches only when no sharing list is held yet.
        if (channelsSharingListState.value == null) {
            loadData(
                context = currentContext,
                channelsSharingListState = channelsSharingListState,
                channels = channels
            )
        }
        // loadData is awaited first, so the context actions are cleared only after the initial
        // load has finished or failed.
        scope.launch {
            onContextActionsChange(listOf())
        }
    }

    // If the first load throws, the sharing list stays null, so the placeholder remains and no
    // refresh box is offered.
    if (channelsSharingListState.value != null && channels.value != null) {
        PageHelper.BuildPullRefreshBox(
            modifier = Modifier,
            onRefresh = {
                loadData(
                    context = currentContext,
                    channelsSharingListState = channelsSharingListState,
                    channels = channels
                )
            },
            content = {
                UbiChannelsListViewV2(
                    channels.value!!,
                    channels.value!!,
                    search = search,
                    from = null,
                    onNavigateBack = onNavigateBack,
                    onNavigateChannel = onNavigateChannel,
                    onNavigateGateway = onNavigateGateway,
                    onSearchChange = { onSearchChange(it) }
                )
            }
        )
    } else {
        UbiLoadingPlaceHolderView()
    }
}


// Loads the channels shared to the current user; entries whose channel cannot be read are skipped.
private suspend fun loadData(
    context: Context,
    channelsSharingListState: MutableState<List<UbiChannelSharing>?>,
    channels: MutableState<List<UbiChannel>?>
) {
    try {
        channelsSharingListState.value =
            withContext(Dispatchers.IO) {
                // Only the network or storage call runs on the IO dispatcher; the state write
                // happens back on the caller's context.
                UbiChannelSharing.listChannelsSharedToMe(context)
            }
        val list =
            mutableListOf<UbiChannel>()
        // Example: with three sharings whose second channel throws on access, the list ends with
        // two channels.
        for (i in 0 until channelsSharingListState.value!!.size) {
            try {
                list.add(channelsSharingListState.value!![i].channel)
            } catch (ignored: Exception) {
            }
        }
        // Assigned once after the loop, so the list view never observes a partly built list.
        channels.value = list
    } catch (ex: Exception) {
        // Any failure is shown in the app's error dialog, and both states keep their previous
        // values.
        UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
    }
}
