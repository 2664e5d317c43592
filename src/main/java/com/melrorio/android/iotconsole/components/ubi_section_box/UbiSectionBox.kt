/*
 * Wraps caller content in a full-width column with the themed element background and 12dp rounded
 * corners. UbiSectionBox only forwards its content to UbiSectionBoxModifier, which applies all the
 * styling.
 */
package com.melrorio.android.iotconsole.components.ubi_section_box

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

@Composable
fun UbiSectionBoxModifier(content: @Composable () -> Unit) {
    // The background uses the same rounded shape, and clip then trims children to it, so content
    // at the edges stays inside the corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                shape = RoundedCornerShape(12.dp)
            )
            .clip(RoundedCornerShape(12.dp))
            .padding(horizontal = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}


@Composable
fun UbiSectionBox(
    content: @Composable () -> Unit
) {

    // Behaves the same as calling UbiSectionBoxModifier directly.
    UbiSectionBoxModifier(
        content
    )
}
