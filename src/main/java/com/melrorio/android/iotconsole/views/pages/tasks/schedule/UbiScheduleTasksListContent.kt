/*
 * Shows the scheduler task list screen for one channel. When loading it shows a loading
 * placeholder. When the list has items it shows a scrollable list of schedulers and a popup menu
 * placed next to the chosen item. When the list is empty it shows an empty-data view. The nullable
 * `menuOpeningIndex` state is passed both to `ItemsBlock` and to the popup content. The popup
 * appears only while it holds the index of a visible item, and dismissing the popup sets it back
 * to null. The system confirmations provider is drawn after whichever branch was chosen.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.schedule

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
 * Holds every input for one render, and `invoke` draws the screen from them, so it must be called
 * from a composable context.
 */
internal class UbiScheduleTasksListContent(
    private val isLoading: Boolean,
    private val schedulers: List<UbiScheduler>?,
    private val systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    private val channel: UbiChannel,
    private val scope: CoroutineScope,
    private val onNavigate: (routeUrl: String) -> Unit,
    private val context: Context,
    private val viewModel: UbiScheduleTasksListViewModel,
) {
    @Composable
    operator fun invoke() {
        // Branch order matters: `isLoading` wins even when schedulers are present, and a null list
        // that is not loading falls through to the loading placeholder in `else`.
        when {
            isLoading -> UbiLoadingPlaceHolderView()

            schedulers.isNullOrEmpty().not() -> {
                val lazyListState = rememberLazyListState()
                val density = LocalDensity.current
                val configuration = LocalConfiguration.current
                val width = configuration.screenWidthDp.dp
                val height = configuration.screenHeightDp.dp
                // Null means no menu is open. Reading `.value` below makes the popup block
                // recompose whenever the index changes.
                val menuOpeningIndex: MutableState<Int?> = remember {
                    mutableStateOf(null)
                }

                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = lazyListState,
                    content = {
                        ItemsBlock(
                            schedulers.orEmpty(),
                            channel,
                            menuOpeningIndex,
                            scope,
                            onNavigate,
                            context
                        )(this)
                    }
                )

                // If the selected item has scrolled out of view, it is missing from
                // `visibleItemsInfo`, so no popup is drawn but the index stays set.
                menuOpeningIndex.value?.let { opening ->
                    val element = lazyListState.layoutInfo.visibleItemsInfo
                        .firstOrNull {
                            it.index == opening
                        }

                    if (element != null) {
                        // `element.offset` is the item's pixel position measured from the top of
                        // the list viewport.
                        val elementOffset =
                            with(density) { element.offset.toDp().toPx() }.toInt()
                        // For example, an item at 300 px gives an offset of 350. On a screen 2000
                        // px high, 2000 − 350 = 1650, which is more than 500, so y stays 350. An
                        // item at 1600 px gives 1650, and 2000 − 1650 = 350 is not more than 500,
                        // so y becomes 1590.
                        val offset = elementOffset + 50
                        Popup(
                            alignment = Alignment.TopStart,
                            offset = IntOffset(
                                x = with(density) { (width / 2).toPx() }.toInt(),
                                // Shift the menu up when the item is close to the bottom of the screen
                                y = if ((with(density) { height.toPx() }.toInt() - offset) > 500)
                                    offset else offset - 60
                            ),
                            onDismissRequest = remember(menuOpeningIndex) {
                                {
                                    menuOpeningIndex.value = null
                                }
                            },
                            content = {
                                UbiScheduleTasksListItemContent(
                                    selectedItemIndexDelegate = menuOpeningIndex,
                                    scope = scope,
                                    schedulers = schedulers.orEmpty(),
                                    index = opening,
                                    context = context,
                                    ubiScheduleTasksListViewModel = viewModel
                                )()
                            }
                        )
                    }
                }
            }

            // Reached only when not loading and the list is non-null but has no items.
            schedulers != null && schedulers.isEmpty() -> UbiEmptyDataView()

            else -> UbiLoadingPlaceHolderView()
        }

        // Drawn after the `when`, so confirmations can appear over any of the three states.
        UbiSystemConfirmationsProvider(providerState = systemConfirmationsProviderState)
    }
}
