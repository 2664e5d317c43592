/*
 * Shows a horizontally scrolling strip of tappable text labels, one per entry in items, and passes
 * the tapped entry to onSelect. The remembered list state keeps the scroll position across
 * recompositions. A keyed effect moves the strip back to its first entry whenever a different list
 * is passed in. The choice is not stored here, so the caller keeps track of what was selected.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
    // The same state object is given to the LazyRow and used by the reset effect below, so the
    // effect can move the list that is drawn on screen.
    val state = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Padding comes after height, so the 8dp top padding is taken from the 30dp. That leaves 22dp
    // of height for the content.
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
            state = state
        ) {
            // Entries are looked up by index and given no key, so each cell is tied to a position
            // in the list rather than to a particular entry.
            items(items.size) { index ->
                val item = items[index]
                Row(
                    modifier = Modifier
                        .padding(horizontal = 8.dp)
                        .height(30.dp)
                        .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
                        .clickable { onSelect(item) },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 30dp of padding on each side makes every cell 60dp wider than its label,
                    // and maxLines = 1 keeps each label on a single line.
                    Text(
                        text = item.label,
                        modifier = Modifier.padding(horizontal = 30.dp),
                        color = colorResource(id = R.color.melroRioBlueColor),
                        fontSize = 14.sp,
                        maxLines = 1
                    )
                }
            }
        }
        // Launched in an effect keyed on items, so the row returns to the first item only when
        // the list changes, not on every recomposition.
        LaunchedEffect(items) {
            // When the new list is empty, the effect does not scroll.
            if (items.isNotEmpty()) {
                state.scrollToItem(0)
            }
        }
    }
}
