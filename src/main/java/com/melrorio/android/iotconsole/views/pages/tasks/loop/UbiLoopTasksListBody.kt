package com.melrorio.android.iotconsole.views.pages.tasks.loop

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProvider
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import kotlinx.coroutines.CoroutineScope

/**
 * Shows a placeholder while loading, the list when there are schedulers, or the empty view. The
 * confirmation dialogs are composed in every state.
 */
@Composable
internal fun UbiLoopTasksListBody(
    isLoading: Boolean,
    schedulers: List<UbiScheduler>?,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    channel: UbiChannel,
    scope: CoroutineScope,
    onNavigate: (String) -> Unit,
    context: Context,
    ubiLoopTasksListViewModel: UbiLoopTasksListViewModel
) {
    // isLoading wins even when schedulers are present. A null list outside loading also falls
    // through to the placeholder.
    if (isLoading) {
        /** loading **/
        UbiLoadingPlaceHolderView()
    } else if (!schedulers.isNullOrEmpty()) {
        /** loaded, the data is not empty **/
        val lazyListState = rememberLazyListState()

        /** the list **/
        // density
        val density = LocalDensity.current
        // screen size
        val configuration = LocalConfiguration.current
        val screenWidthDp = configuration.screenWidthDp.dp
        val screenHeightDp = configuration.screenHeightDp.dp

        // The index of the selected item
        val currentPopUpIndexState = remember {
            mutableStateOf<Int?>(null)
        }
        var currentPopUpIndex by currentPopUpIndexState

        LazyColumn(modifier = Modifier.fillMaxSize(), state = lazyListState) {

            // A long press opens the popup on that item; a tap opens the task editor.
            ItemsBuilder(
                schedulers,
                channel,
                currentPopUpIndexState,
                scope,
                onNavigate,
                context
            )(this)
        }

        // The index stays set while its row is scrolled away, so the popup hides and comes back
        // when the row is visible again.
        currentPopUpIndex?.let { popUpIndex ->
            // Get the currently visible items
            val visibleItemsInfo = lazyListState.layoutInfo.visibleItemsInfo
            // Find the item that corresponds to the currently selected item
            // TO avoid presenting the Popup while the item is not visible on the screen
            val targetItem = visibleItemsInfo.firstOrNull { it.index == popUpIndex }
            if (targetItem != null) {
                // Calculate the vertical offset
                val popUpOffsetY =
                    with(density) {
                        // The item offset is already in px; the dp round trip returns the same px.
                        // The popup sits 50 px below the row top, e.g. offset 300 -> 350.
                        targetItem.offset
                            .toDp()
                            .toPx()
                            .toInt()
                            .plus(50)
                    }
                // The popup's left edge starts at mid-screen, e.g. 360 dp at density 2 -> 720 px.
                val popUpOffsetX = with(density) {
                    (screenWidthDp / 2 )
                        .toPx()
                        .toInt()
                }
                // Remaining space below the item, in px
                val popUpOffsetY2 =
                    with(density) { screenHeightDp.toPx().toInt() } -
                            popUpOffsetY
                // With 500 px or less below, the popup moves 60 px up, e.g. 350 -> 290.
                Popup(
                    alignment = Alignment.TopStart,
                    offset = IntOffset(
                        popUpOffsetX,
                        // calculate the physical px location
                        if (popUpOffsetY2 > 500) popUpOffsetY else popUpOffsetY - 60
                    ),
                    onDismissRequest = { currentPopUpIndex = null }
                ) {
                    // popUpIndex is fixed for this popup; the content closes it by clearing the
                    // shared index.
                    UbiLoopTasksListItemContent(
                        currentPopUpIndexState,
                        scope,
                        schedulers,
                        index = popUpIndex,
                        context,
                        ubiLoopTasksListViewModel
                    )()
                }
            }
        }

    } else if (schedulers != null && schedulers.isEmpty()) {
        /** loaded, the data is empty **/
        UbiEmptyDataView()
    } else {
        /** loading **/
        UbiLoadingPlaceHolderView()
    }

    /** system confirmation dialogs **/
    UbiSystemConfirmationsProvider(
        providerState = systemConfirmationsProviderState
    )

}
