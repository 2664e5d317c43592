/*
 * Renders the body of the countdown task list screen, picking a loading placeholder, the scheduler
 * list or an empty view from `isLoading` and `schedulers`. In the list branch, one remembered
 * nullable index state is passed to both `CountdownListContent` and `UbiCountdownTaskRowContent`.
 * The popup is shown only while that index is set, and its dismiss clears it. The popup is placed
 * by reading the visible item layout of the shared `LazyListState`.
 * `UbiSystemConfirmationsProvider` is composed after whichever branch was chosen.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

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

class UbiCountdownTasksListContent(
    val isLoading: Boolean,
    val schedulers: List<UbiScheduler>?,
    val systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    val channel: UbiChannel,
    val scope: CoroutineScope,
    val context: Context,
    val model: UbiCountdownTasksListViewModel,
) {
    @Composable
    operator fun invoke() {
        // Branch order matters: `isLoading` wins even when schedulers exist. A null list while not
        // loading falls to the last branch and still shows the placeholder, not the empty view.
        when {
            isLoading -> UbiLoadingPlaceHolderView()
            !schedulers.isNullOrEmpty() -> {
                val listState = rememberLazyListState()

                val density = LocalDensity.current
                val configuration = LocalConfiguration.current
                val screenWidth = configuration.screenWidthDp.dp
                val screenHeight = configuration.screenHeightDp.dp

                // The state object itself is kept, not just the delegated value, so child
                // composables and the popup can read and write the same selection.
                val selectedSchedulerIndexState = remember { mutableStateOf<Int?>(null) }
                var selectedSchedulerIndex by selectedSchedulerIndexState

                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                ) { CountdownListContent(schedulers, channel, selectedSchedulerIndexState)(this) }

                // A popup appears only if the selected row is currently laid out. If that row
                // scrolls out of view, `find` returns null and nothing is drawn, though the index
                // stays set.
                selectedSchedulerIndex?.let { selectedSchedulerIndex__ ->
                    listState.layoutInfo.visibleItemsInfo.find { it.index == selectedSchedulerIndex__ }?.let { visibleItemInfo ->
                        val offsetY = with(density) {
                            // The item offset is already in pixels. Converting it to dp and back
                            // leaves it in pixels, so it is cut to an Int.
                            visibleItemInfo.offset.toDp().toPx()
                        }.toInt()
                        // The popup's left edge is anchored at half the screen width.
                        val offsetX = with(density) {
                            (screenWidth / 2).toPx()
                        }.toInt()

                        // Example: a row at 1800 px gets 1850. With a screen height of 2200 px the
                        // gap is 350, which is at most 500, so the value becomes 1790.
                        var offsetYCalculated = offsetY + 50
                        val screenHeightPx = with(density) { screenHeight.toPx() }.toInt()

                        // near the bottom of the screen the popup is moved up a little
                        if ((screenHeightPx - offsetYCalculated) <= 500) {
                            offsetYCalculated = offsetYCalculated - 60
                        }

                        // With `TopStart` alignment the offset is measured from the top-left of
                        // the parent. Dismissing sets the index to null, which removes the popup
                        // on the next recomposition.
                        Popup(
                            alignment = Alignment.TopStart,
                            offset = IntOffset(offsetX, offsetYCalculated),
                            onDismissRequest = { selectedSchedulerIndex = null }
                        ) {
                            UbiCountdownTaskRowContent(
                                selectedSchedulerIndexState,
                                scope,
                                schedulers,
                                selectedSchedulerIndex__,
                                context,
                                model
                            )()
                        }

                    }
                }

            }
            schedulers?.isEmpty() == true -> UbiEmptyDataView()
            else -> UbiLoadingPlaceHolderView()
        }

        // This sits outside the `when`, so confirmations can show over the loading, list and empty
        // states alike.
        UbiSystemConfirmationsProvider(systemConfirmationsProviderState)
    }



}
