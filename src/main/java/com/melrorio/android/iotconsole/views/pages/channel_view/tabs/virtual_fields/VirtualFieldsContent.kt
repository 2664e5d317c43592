/*
 * Shows a channel's virtual fields as a full-height list, or a loading placeholder while the field
 * list is still null. A nullable index state is created here and given both to the list content,
 * as selectedItemIndexState, and to the popup row, so either side can read or change which row is
 * picked. The popup is placed from the picked item's current on-screen offset, so it is drawn only
 * while that item is laid out. An empty field list gets a centred column built from separate
 * content instead.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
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

import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

import kotlinx.coroutines.CoroutineScope

@Composable
fun VirtualFieldsContent(
    channel: UbiChannel,
    onNavigate: (String) -> Unit,
    scope: CoroutineScope,
    context: Context
) {
    if (virtualFields.value == null) {
        UbiLoadingPlaceHolderView()
    } else {
        // Holds the index of the row whose popup is open; null means no popup. The state object
        // itself, not just its value, is passed on, so the list content and the popup row can both
        // change it.
        val showPopupDialogState = remember { mutableStateOf<Int?>(null) }
        var showPopupDialog: Int? by showPopupDialogState
        val listState = rememberLazyListState()
        val density = LocalDensity.current
        val configuration = LocalConfiguration.current
        val screenWidth = configuration.screenWidthDp.dp
        val screenHeight = configuration.screenHeightDp.dp
        if (virtualFields.value!!.isNotEmpty()) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                state = listState,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                // Remembered: the popup below reads the list's layout info during composition, and a
                // new content object on each pass would lay the list out again, without end.
                content = remember(channel, onNavigate) {
                    VirtualFieldsLazyListContent(
                        channel = channel,
                        selectedItemIndexState = showPopupDialogState,
                        onNavigate = onNavigate
                    )
                }
            )

            showPopupDialog?.let {
                // The popup is drawn only while the selected item is among the visible items; if
                // the item is scrolled out of view, nothing is drawn, but the selection stays set.
                listState.layoutInfo.visibleItemsInfo.find { item -> item.index == it }?.let { itemInfo ->
                    var offset = with(density) { itemInfo.offset.toDp().toPx() }.toInt() + 50
                    // The popup's left edge starts at the horizontal middle of the screen, e.g.
                    // 540 px on a screen 1080 px wide.
                    val offsetX = with(density) { (screenWidth / 2).toPx() }.toInt()

                    // Near the bottom of the screen the popup is moved up a bit
                    if (with(density) { screenHeight.toPx() }.toInt() - offset <= 500) {
                        // With a 2000 px screen and an offset of 1850, 2000 - 1850 = 150 is within
                        // 500, so the popup goes to 1790.
                        offset -= 60
                    }

                    // Dismissing the popup, for example by tapping outside it, sets the selection
                    // back to null, which removes the popup on the next composition.
                    Popup(
                        alignment = Alignment.TopStart,
                        offset = IntOffset(offsetX, offset),
                        onDismissRequest = { showPopupDialog = null },
                        content = {
                            VirtualFieldRowContent(
                                selectedItemIndex = showPopupDialogState,
                                scope = scope,
                                context = context,
                                index = it
                            )()
                        }
                    )
                }
            }

        } else LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            state = listState,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
            content = VirtualFieldsLazyColumnContent
        )
    }
}
