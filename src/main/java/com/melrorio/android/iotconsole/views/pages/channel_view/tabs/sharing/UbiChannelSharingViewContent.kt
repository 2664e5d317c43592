/*
 * Renders a channel's sharing list: a loading placeholder while the sharing data is null, a
 * vertically centered single item when it is empty, and otherwise a top-aligned list whose
 * selected entry opens a popup. The selection lives in a remembered nullable Int that is handed to
 * both the list content and the popup item, and the popup's dismiss clears it. The popup appears
 * only while that value is non-null and the matching row is visible. UbiAccountsProviderModifier
 * gets the current accounts state on every path.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.melrorio.android.iotconsole.components.ubi_accounts_provider.UbiAccountsProviderModifier
import com.melrorio.android.iotconsole.components.ubi_accounts_provider.UbiAccountsProviderState
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun UbiChannelSharingViewContent(
    scope: CoroutineScope,
    context: Context,
    channel: UbiChannel,
    accountsProviderState: State<UbiAccountsProviderState>
) {

    val channelSharingData = channelSharing.value

    if (channelSharingData == null) {
        UbiLoadingPlaceHolderView()
    } else {
        // Despite its name this holds the index of the selected sharing, with null meaning no
        // popup; remember keeps the selection across recompositions.
        val contentHeight = remember { mutableStateOf<Int?>(null) }
        // Both LazyColumn branches use this state, and its layoutInfo is read below to find the
        // selected row on screen.
        val contentListState = rememberLazyListState()

        val density = LocalDensity.current
        val configuration = LocalConfiguration.current

        val screenWidth = configuration.screenWidthDp.dp
        val screenHeight = configuration.screenHeightDp.dp

        val modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()

        if (channelSharingData.isEmpty()) {
            LazyColumn(
                modifier = modifier,
                state = contentListState,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                item(content = ComposableSingletonsUbiChannelSharingView.lambda_2)
            }
        } else {
            LazyColumn(
                modifier = modifier,
                state = contentListState,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A header row comes first, so sharing i is list item i + 1; a long press selects it.
                SharingListContent(contentHeight)(this)
                UbiChannelSharingListItem()
            }

            // The let runs only while an index is selected; if that row is scrolled out of view,
            // find returns null and no popup is drawn.
            contentHeight.value?.let { itemIndex ->
                // The popup is anchored at the long-pressed item (list item index + 1, after the
                // header)
                contentListState.layoutInfo.visibleItemsInfo.find { it.index == itemIndex + 1 }
                    ?.also { lazyListItemInfo ->
                        val underLineYDp = with(density) { lazyListItemInfo.offset.toDp() }
                        // The offset goes to dp and back to px, so contentY is the row's offset
                        // within the list viewport, in pixels.
                        var contentY = with(density) { underLineYDp.toPx() }.toInt()
                        // The popup starts at the horizontal middle of the screen; for example, a
                        // 360 dp wide screen gives 180 dp, converted to px.
                        val contentX = with(density) { (screenWidth / 2).toPx() }.toInt()

                        // dp.value is the raw number, so this adds 50 pixels, not 50 dp scaled by
                        // density.
                        contentY += 50.dp.value.toInt()

                        val screenYInNonSafeAreaToPx =
                            with(density) { screenHeight.toPx() }.toInt()
                        val hardCodeMagicSubtractContentHeight = 500

                        // Near the bottom of the screen the popup is moved up
                        if (screenYInNonSafeAreaToPx - contentY <= hardCodeMagicSubtractContentHeight) {
                            // Example: a screen height of 2000 px and contentY 1600 leave 400,
                            // which is not above 500, so contentY becomes 1540; with contentY 1000
                            // the gap is 1000 and nothing moves.
                            contentY -= 60.dp.value.toInt()
                        }

                        // Dismissing sets the selection to null, and the popup is gone after the
                        // next recomposition.
                        Popup(
                            alignment = Alignment.TopStart,
                            offset = IntOffset(x = contentX, y = contentY),
                            onDismissRequest = {
                                contentHeight.value = null
                            }
                        ) {
                            // The item gets the unshifted itemIndex, not the +1 list position used
                            // for the lookup, and its result is called here with no arguments.
                            UbiChannelSharingItem(
                                selectedItemIndex = contentHeight,
                                scope = scope,
                                context = context,
                                index = itemIndex,
                                channel = channel
                            )()
                        }
                    }
            }
        }
    }

    // This runs after every branch, so the accounts state is passed on whether the data is
    // loading, empty or listed.
    UbiAccountsProviderModifier(accountsProviderState.value)
}
