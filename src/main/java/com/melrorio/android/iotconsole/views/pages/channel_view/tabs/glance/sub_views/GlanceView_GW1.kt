/*
 * Shows a gateway channel's glance tab as a list of the channels linked to its hub entries, with a
 * loading placeholder until that list exists. The composable keeps two remembered states, the
 * filtered sub-channel list and the full channel list. A launched effect fills both through
 * loadData, doing the fetch on the IO dispatcher. Failures other than user cancellation open the
 * app's error dialog.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.allChannels
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.home.components.channels_list.UbiChannelsListView
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun GlanceView_GW1(ubiGenericEventCounter: Int, channel: UbiChannel, from: String?, onNavigate: (urlString: String) -> Unit, onNavigateBack: () -> Unit) {
    val context = LocalContext.current

    val subChannels = remember { mutableStateOf<List<UbiChannel>?>(null) }
    val allChannels = remember { mutableStateOf<List<UbiChannel>>(listOf()) }

    // Keyed on both values, so raising the event counter reloads the same channel.
    LaunchedEffect(ubiGenericEventCounter, channel) {
        loadData(subChannels, allChannels, context, channel)
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null list means loading or failed and shows the placeholder; an empty list still
        // renders the list view.
        subChannels.value?.let { subChannels ->
            UbiChannelsListView(
                channels = subChannels,
                refChannels = allChannels.value,
                ubiParentChannel = channel,
                searchText = "",
                from = from,
                onNavigateBack = onNavigateBack,
                onNavigateChannel = { onNavigate(UbiNavRoute.viewChannel.urlVirtualField(it.channelId, null)) },
                onNavigateGateway = { hub, f -> onNavigate(UbiNavRoute.viewGateway.urlVirtualField(hub.channelId, f)) },
            )
        } ?: UbiLoadingPlaceHolderView()
    }
}

// Loads all channels and keeps those that are attached to this gateway's hub entries.
private suspend fun loadData(subChannels: MutableState<List<UbiChannel>?>, allChannels: MutableState<List<UbiChannel>>, context: Context, channel: UbiChannel) {
    try {
        // Clearing first makes every reload show the placeholder instead of the previous list.
        subChannels.value = null
        subChannels.value = withContext(Dispatchers.IO) {
            try {
                allChannels.value = UbiChannel.allChannels(context)
                allChannels.value.filter {
                    // Output follows the order of all channels; with hub entry ids 5 and 9, only
                    // channels with id 5 or 9 are kept, each once even if an id repeats in the
                    // entries.
                    channel.hubEntries.any { entry -> entry.channelId == it.channelId }
                }
            } catch (error: Exception) {
                // Any failure while loading or filtering is passed on to the outer handler,
                // which shows the error dialog.
                throw error
            }
        }
    } catch (error: Exception) {
        // Cancellation is silent, and in every failure the sub-channel list stays null, so the
        // placeholder remains.
        if (error !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, error)
        }
    }
}
