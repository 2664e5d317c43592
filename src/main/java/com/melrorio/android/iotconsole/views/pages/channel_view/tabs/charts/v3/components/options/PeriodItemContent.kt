/*
 * Builds the cell lambda for a lazy grid of preset periods. The grid index picks an entry from
 * Period.allCases, so the index must be within it or the lookup throws. Each cell compares its
 * entry with the shared period state to choose its colours. Tapping a cell writes that state.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

// Grid cell for one preset period; the selected period is drawn in the accent colour.
fun PeriodItemContent(context: Context): @Composable LazyGridItemScope.(Int) -> Unit = {
    Period.allCases[it].let { periodItem ->
        val bgColor = if (period.value == periodItem)
            // The accent colour only marks equality with the current period; every other entry
            // uses the theme's secondary colour.
            colorResource(id = R.color.melroRioBlueColor)
        else MaterialTheme.colors.secondary

        // The fill is the chosen colour at 30% alpha, so fill and label share one hue.
        Row(modifier = Modifier
            .background(color = bgColor.copy(alpha = 0.3f), shape = RoundedCornerShape(2.dp))
            .clickable {
                // Writing shared state recomposes readers, moving the highlight here.
                period.value = periodItem
            },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            val text = periodItem.label(context)
            // The same selection test as the fill; change both together.
            val textColor = if (period.value == periodItem)
                colorResource(id = R.color.melroRioBlueColor)
            else MaterialTheme.colors.secondary

            // A single unwrapped line, with long labels cut by an ellipsis.
            Text(
                text = text, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                color = textColor, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
            )
        }
    }
}
