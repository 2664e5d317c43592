/*
 * Renders the sensor picker panel as a column with three parts: a header row, a search field and a
 * scrolling list of rows. The header has a close button, a centered title and a check button. The
 * caller's MutableState objects are the shared state. Typing writes the query into searchText.
 * Tapping a row writes its sensor into selected, which highlights the matching row and enables the
 * check button. Pressing check hands that sensor to onSubmit. The list shows sensorRowsFiltered
 * exactly as supplied, because no filtering happens here.
 */
package com.melrorio.android.iotconsole.components.ubi_sensors_provider

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSensor

// Content of the sensor picker panel: header, search field and the list of filtered sensors
@SuppressLint("MutableCollectionMutableState")
@Composable
internal fun AnimatedVisibilityScope.SensorPanelAnimatedContent(
    onClickDismiss: () -> Unit,
    context: Context,
    searchText: MutableState<String>,
    title: String,
    onSubmit: (UbiChannelSensor) -> Unit,
    selected: MutableState<UbiChannelSensor?>,
    sensorRowsFiltered: SnapshotStateList<SensorRow>
) {
    // Fills the whole panel and stacks the divider header, spacer, search field and list from top
    // to bottom.
    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // Round Divider
        UbiRoundDivider(
            mode = UbiRoundDividerMode.WithTitle,
            title = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both side boxes take weight 1f, so they split the leftover width equally.
                    // That keeps the content-sized title centered no matter which icons sit on
                    // either side.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // Close calls onClickDismiss directly; the divider below is handed the
                        // same callback, so both ways out end up in the same handler.
                        IconButton(
                            onClick = onClickDismiss
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                tint = Color.DarkGray,
                                contentDescription = null
                            )
                        }
                    }
                    Text(
                        text = title,
                        style = TextStyle(
                            fontSize = 20.sp
                        )
                    )
                    // Mirrors the left box but aligns to the end, so the check button sits at the
                    // far right.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        // The button is enabled only while selected.value is non-null, which is
                        // what keeps the !! in onClick from throwing. For example, before any row
                        // is tapped selected is null and pressing does nothing.
                        IconButton(
                            enabled = selected.value != null,
                            onClick = {
                                onSubmit(selected.value!!)
                            }
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.check_mark),
                                tint = Color.DarkGray,
                                contentDescription = null
                            )
                        }
                    }
                }
            },
            onClickDismiss = remember(onClickDismiss) {
                { onClickDismiss() }
            }
        )
        // Adds an 8 dp gap between the header and the search field.
        Spacer(modifier = Modifier.height(8.dp))
        // Search Field
        UbiTextField(
            text = searchText.value,
            prefixIcon = {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null
                )
            },
            placeholder = context.getString(R.string.Search),
            onValueChange = remember(searchText) {
                // The handler is remembered with searchText as its key, so it is rebuilt only when
                // a different state object is passed in. Each keystroke overwrites
                // searchText.value with the full current text rather than appending to it.
                @SuppressLint("AutoboxingStateCreation")
                val query: (String) -> Unit = { q ->
                    searchText.value = q
                }
                query
            }
        )
        // Sensors List
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // LazyColumn composes only the rows currently on screen and fills the remaining
            // height, so a long sensor list scrolls inside the panel.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
            ) {
                // No key function is given, so rows are identified by position; the index
                // parameter is not used in the row body.
                itemsIndexed(
                    items = sensorRowsFiltered
                ) { index: Int, item: SensorRow ->
                    val isSelected = (item.sensor == selected.value)

                    // A row is highlighted when item.sensor == selected.value, using
                    // UbiChannelSensor's own equality. While selected is null, no row is
                    // highlighted.
                    BuildSensorRow(
                        context = context,
                        row = item,
                        selected = isSelected,
                        onSelect = remember(selected) {
                            // Tapping a row replaces the single selected value, so the previously
                            // highlighted row loses its highlight on recomposition. Tapping the
                            // same row again leaves the selection unchanged.
                            val onClick: (UbiChannelSensor) -> Unit = { sensor ->
                                selected.value = sensor
                            }
                            // Returns the lambda as the remembered value, so each row keeps the
                            // same onSelect instance across recompositions while selected stays
                            // the same object.
                            onClick
                        }
                    )
                }
            }
        }
    }
}
