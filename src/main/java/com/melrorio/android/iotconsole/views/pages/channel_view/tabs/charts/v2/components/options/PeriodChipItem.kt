/*
 * Draws one tappable chip for the period at a given index of Period.allCases, highlighting it when
 * it equals the shared period and selecting it on tap through SelectPeriodAction.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R

class PeriodChipItem(private val context: Context) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within Period.allCases, or this lookup throws.
        val periodItem = Period.allCases[index]
        // A selected chip uses the brand color and other chips use the theme secondary color; the
        // background takes that color at 30% alpha while the text uses it at full strength.
        Row(Modifier
            .background(
                (if (periodItem == period.value) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary).copy(alpha = 0.3f),
                RoundedCornerShape(2.dp)
            )
            .clickable(onClick = remember(periodItem) {
                // Keyed on periodItem, so one action instance is reused across recompositions and
                // replaced only if this chip shows another period.
                SelectPeriodAction(periodItem)
            }),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top
        ) {
            // Kept to one unwrapped line; long labels end in an ellipsis.
            Text(text = periodItem.label(context),
                Modifier
                    .padding(12.dp, 8.dp),
                color = if (periodItem == period.value) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1)
        }
    }
}
