/*
 * Shows the items as one horizontally scrolling row of tappable labels on background tiles, and
 * passes the tapped item to onSelect. The row's scroll position lives in a remembered list state,
 * which an effect keyed on the list resets to the start when a different non-empty list arrives.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.launch

@Composable
fun UbiHorizontalWheelPicker(items: List<Item>, onSelect: (Item) -> Unit) {
    // Remembered state keeps the scroll offset across recompositions until the effect below resets
    // it.
    val lazyListState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // The box is 30 dp tall with 8 dp of top padding and fills the available width.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .padding(top = 8.dp)
    ) {
        LazyRow(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            state = lazyListState
        ) {
            // Items are addressed by position only, so an empty list shows an empty row.
            items(items.size) { index ->
                val item = items[index]
                // Each tile captures its own item, so a tap reports that item rather than its
                // index, and the label is clipped to one line.
                Row(
                    modifier = Modifier
                        .padding(horizontal = 8.dp)
                        .height(30.dp)
                        .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
                        .clickable { onSelect(item) },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = item.label,
                        modifier = Modifier
                            .padding(horizontal = 30.dp),
                        color = colorResource(id = R.color.melroRioBlueColor),
                        fontSize = 14.sp,
                        maxLines = 1
                    )
                }
            }
        }

        // Scroll back to the first item when the items change and there is something to show
        LaunchedEffect(items) {
            // The effect restarts only when the new list is not equal to the old one. A rebuilt
            // list with the same contents therefore keeps the current scroll position. On first
            // composition it jumps to item 0, where the row already starts.
            if (items.isNotEmpty()) {
                lazyListState.scrollToItem(0)
            }
        }
    }
}
