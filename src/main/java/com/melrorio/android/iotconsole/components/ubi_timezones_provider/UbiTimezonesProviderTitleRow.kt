/*
 * Draws the timezone picker's title bar, with a one-line title on the left and a submit icon
 * button pushed to the right edge. A downward drag on the bar calls onClickDismiss. A tap on the
 * button passes onSubmit and the selectedTimezone state object to goAhead, so goAhead sees the
 * value current at tap time.
 */
package com.melrorio.android.iotconsole.components.ubi_timezones_provider

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiTimezone

@Composable
fun UbiTimezonesProviderTitleRow(
    title: String,
    onClickDismiss: () -> Unit,
    onSubmit: (UbiTimezone?) -> Unit,
    selectedTimezone: MutableState<UbiTimezone?>,
) {
    // Only horizontal padding is set, so the row's height comes from its tallest child.
    val titleRowModifier = Modifier.fillMaxWidth()
        .background(colorResource(R.color.melroRioPrimaryColor))
        .padding(horizontal = 8.dp, vertical = 0.dp)
        .pointerInput(Unit) {
            // A downward drag on the title row dismisses the panel
            detectVerticalDragGestures { _, dragAmount ->
                if (dragAmount > 0) {
                    onClickDismiss()
                }
            }
        }
    Row(
        modifier = titleRowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A single line with ellipsis stops a long title from wrapping and changing the bar's
        // height.
        Text(
            text = title,
            color = MaterialTheme.colors.primaryVariant,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The weighted spacer takes all leftover width, which pushes the submit button to the
        // right end.
        Spacer(modifier = Modifier.weight(1f))
        TextButton(
            onClick = { goAhead(onSubmit, selectedTimezone) },
            colors = ButtonDefaults.buttonColors(
                backgroundColor = colorResource(R.color.melroRioPrimaryColor),
                contentColor = Color.White,
            ),
            content = {
                Icon(
                    painter = painterResource(R.drawable.submit_icon),
                    contentDescription = "Submit"
                )
            },
        )
    }
}
