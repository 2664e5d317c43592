/*
 * Renders the my-channels screen from observed state: a channel list once channels are loaded, a
 * loading placeholder while they are null, and a sorting-order dialog on top whenever its flag is
 * true. The sorting order, dialog flag, scope, context and preference key are held as shared state
 * and passed on to the dialog's content and dismiss action. The list gets the current
 * sortingOrder.value each time the screen recomposes.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.datastore.preferences.core.Preferences

import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.v2.SortingOrder
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2.UbiChannelsListViewV2
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet

import kotlinx.coroutines.CoroutineScope

internal class UbiMyChannelsContent(
    private val search: UbiSearchProviderPanelDataSheet,
    private val onNavigateBack: () -> Unit,
    private val onNavigateChannel: (ubiChannel: UbiChannel) -> Unit,
    private val onNavigateGateway: (ubiChannel: UbiChannel, mac: String?) -> Unit,
    private val onSearchChange: (search: UbiSearchProviderPanelDataSheet) -> Unit,
    private val uiState: State<UbiMyChannelsListUiState>,
    private val sortingOrder: MutableState<SortingOrder>,
    private val isPresentedSortingOrder: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val preferenceKey: Preferences.Key<String>,
) {
    @Composable
    operator fun invoke() {
        // Reading these state values inside the composable makes it recompose when the channels
        // arrive or the order changes.
        if (uiState.value.channels != null) {
            // The same loaded list is passed as both channels and refChannels, with no origin set.
            UbiChannelsListViewV2(
                onNavigateBack = onNavigateBack,
                onNavigateChannel = onNavigateChannel,
                onNavigateGateway = onNavigateGateway,
                channels = uiState.value.channels!!,
                refChannels = uiState.value.channels!!,
                from = null,
                search = search,
                onSearchChange = onSearchChange,
                sortingOrder = sortingOrder.value
            )
        } else {
            UbiLoadingPlaceHolderView()
        }
        // This check is separate from the loading check, so the dialog can show over the
        // placeholder as well as over the list.
        if(isPresentedSortingOrder.value) {
            // A back press and a tap outside both dismiss through SortingDismissAction, and the
            // secure flag follows the parent window.
            Dialog(onDismissRequest = SortingDismissAction(scope, isPresentedSortingOrder),
                DialogProperties(true, true, SecureFlagPolicy.Inherit, false)) {
                SortingOrderDialogContent(scope, context, sortingOrder, preferenceKey, isPresentedSortingOrder)()
            }
        }
    }
}
