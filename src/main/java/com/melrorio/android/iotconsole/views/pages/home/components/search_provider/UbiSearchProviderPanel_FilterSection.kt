/*
 * Renders one filter group of the search provider panel: a bold title with the number of checked
 * options, a grid of option cells four per row, and, when there are more options than the
 * collapsed grid holds, a chevron that toggles showing them all. Local state holds the expanded
 * flag, the checked count and the visible slice, and a LaunchedEffect recomputes the last two
 * whenever expanded or options change. Each cell hands the data sheet and onUpdateData to
 * FilterOption.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet.FilterType
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet.LabelValueOption

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FilterSection(
    data: UbiSearchProviderPanelDataSheet,
    title: String,
    options: List<LabelValueOption>,
    filterType: FilterType,
    columns: Int = 4,
    maxRowsCollapsed: Int = 2,
    onUpdateData: (UbiSearchProviderPanelDataSheet) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    var countSelected by remember { mutableStateOf(options.filter { it.checked }.size) }
    // Starts collapsed, so with the defaults (4 * 2 = 8) a list of twelve options first shows its
    // first eight.
    var optionsToShow by remember { mutableStateOf(if (expanded) options else options.take(columns * maxRowsCollapsed)) }
    // Remembered without keys, so this is decided from the first options list and is not
    // recomputed if a later list crosses the collapsed limit.
    val showMore by remember { mutableStateOf(options.size > columns * maxRowsCollapsed) }

    // Keyed on both values, so toggling the chevron or passing a new options list refreshes the
    // visible slice and the title count.
    LaunchedEffect(expanded, options) {
        optionsToShow = if (expanded) options else options.take(columns * maxRowsCollapsed)
        countSelected = options.filter { it.checked }.size
    }
    Row {
        Text(
            text = title,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        if (countSelected > 0)
            Text(
                text = " ($countSelected)",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
    }
    // Items per row are fixed at four here, independent of the columns parameter, which only sizes
    // the collapsed slice.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 10.dp),
        maxItemsInEachRow = 4,
    ) {
        val maxColumns = 4
        // Ceiling division: ten options give (10 - 1) / 4 + 1 = 3 rows.
        val rows = if (optionsToShow.count() % maxColumns == 0) optionsToShow.count() / maxColumns
        else (optionsToShow.count() - 1) / maxColumns + 1
        // The loop spans the whole grid (twelve indices for ten options), and the guard below
        // skips indices past the last option.
        for (i in 0 until maxColumns * rows) {
            if (i < optionsToShow.count()) {
                // A width fraction of 0.24 leaves room for four cells per row.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(.24f)
                        .padding(4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    FilterOption(data, filterType, optionsToShow[i], onUpdateData)
                }
            }
        }
    }
    if (showMore) {
        val icon = if (expanded) R.drawable.chevron_up_square_fill else R.drawable.chevron_down_square_fill
        Row(
            modifier = Modifier
                .height(16.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(id = icon),
                contentDescription = null,
                modifier = Modifier
                    .size(16.dp)
                    .clickable {
                        // Flipping this reruns the effect above, which swaps between the full list
                        // and the collapsed slice.
                        expanded = !expanded
                    },
                tint = colorResource(R.color.melroRioBlueColor)
            )
        }
    }
}
