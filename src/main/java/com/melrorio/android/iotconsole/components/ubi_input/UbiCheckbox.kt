/*
 * Draws a checkbox as an icon followed by a text label in one clickable row. The caller owns the
 * checked state: a tap only reports the inverted value through onCheckedChange, so nothing changes
 * on screen until the caller passes a new checked. The style picks circle or square drawables. A
 * non-null foregroundColor tints the unchecked icon and the label, while the checked icon always
 * uses the blue color resource.
 */
package com.melrorio.android.iotconsole.components.ubi_input

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

@Composable
fun UbiCheckbox(
    modifier: Modifier = Modifier,
    checked: Boolean,
    label: String = "",
    style: UbiCheckboxStyle = UbiCheckboxStyle.Square,
    foregroundColor: Color? = null,
    onCheckedChange: (Boolean) -> Unit = {}
) {

    // remember keeps the same interaction source across recompositions, and with indication set to
    // null, taps on the row show no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Row(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource, indication = null,
            ) { onCheckedChange(!checked) },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {

        if (checked) {
            // Every style other than Circle, which here means Square, falls through to the square
            // drawables.
            val checkIconResId = when(style) {
                UbiCheckboxStyle.Circle -> R.drawable.dot_circle_fill
                else -> R.drawable.checkmark_square_fill
            }
            // The checked icon always uses the blue color resource and ignores foregroundColor.
            Icon(painter = painterResource(checkIconResId), null, Modifier.size(15.dp), colorResource(R.color.melroRioBlueColor))
        } else {
            val uncheckIconResId = when(style) {
                UbiCheckboxStyle.Circle -> R.drawable.circle
                else -> R.drawable.square
            }
            if (foregroundColor != null) {
                Icon(painter = painterResource(uncheckIconResId), null, Modifier.size(15.dp), foregroundColor)
            } else {
                // With no foregroundColor, the Icon keeps its own default tint.
                Icon(painter = painterResource(uncheckIconResId), null, Modifier.size(15.dp))
            }
        }

        // The Text is drawn even when label is left at its empty default, so its 8dp start padding
        // is still taken.
        if (foregroundColor != null) {
            Text(
                label,
                Modifier.padding(start=8.dp),
                color=foregroundColor,
                fontSize=16.sp
            )
        } else {
            Text(
                label,
                Modifier.padding(start=8.dp),
                fontSize=16.sp
            )
        }
    }
}
