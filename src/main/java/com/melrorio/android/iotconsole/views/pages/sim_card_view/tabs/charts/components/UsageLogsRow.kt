/*
 * Draws a one-line header row in the primary color that shows the usage-logs label and the
 * formatted start month of the usage. A downward vertical drag anywhere on the row calls
 * onClickDismiss through detectDismissSwipe.
 */
package com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCardUsage
import com.melrorio.android.iotconsole.extensions.ubiFormatYYYYMMSlang

/**
 * Context is used only to read the label string, and usage.from is formatted in the time zone from
 * usage.timezone.
 */
@Composable
internal fun UsageLogsRow(onClickDismiss: () -> Unit, usage: UbiSIMCardUsage, context: Context) {
    // Because pointerInput is keyed on Unit, the gesture block starts once and keeps the first
    // onClickDismiss it captured.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.melroRioPrimaryColor))
            .padding(8.dp)
            .pointerInput(Unit) { detectDismissSwipe(onClickDismiss) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The label and the month in parentheses are joined with one space, and long text is cut
        // with an ellipsis instead of wrapping.
        Text(
            listOf(
                context.getString(R.string.UbiSIMCardUsage_Logs),
                "(${usage.from.ubiFormatYYYYMMSlang(usage.timezone.toTimeZone())})"
            ).joinToString(" "),
            color = MaterialTheme.colors.contentColorFor(MaterialTheme.colors.primary),
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The weighted spacer takes the remaining width, which keeps the text at the start.
        Spacer(modifier = Modifier.weight(1f))
    }
}
