/*
 * Draws a slot label as single-line, 16sp text sized to fit its enclosing box.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc.components

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.unit.sp

@Composable
fun BoxWithConstraintsScope.SlotLabelText(fieldUnitToSensorProfileLabel: String) {
    // The width is capped at the enclosing BoxWithConstraints maxWidth. A long label is therefore
    // cut to one line ending in an ellipsis, and it neither wraps nor widens the box.
    Text(
        text = fieldUnitToSensorProfileLabel,
        modifier = Modifier.widthIn(max = maxWidth),
        fontSize = 16.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
