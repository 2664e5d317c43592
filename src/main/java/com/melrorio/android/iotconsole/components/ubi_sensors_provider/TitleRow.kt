/*
 * Draws a panel header with a title and an OK button that fills the full width, and dismisses the
 * panel on a downward drag. The drag handler and the button only call the callbacks passed in.
 * Pressing OK hands onSubmit and the selected state to goAhead.
 */
package com.melrorio.android.iotconsole.components.ubi_sensors_provider

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSensor

@Composable
internal fun TitleRow(
    onClickDismiss: () -> Unit,
    title: String,
    onSubmit: (UbiChannelSensor?) -> Unit,
    selected: MutableState<UbiChannelSensor?>,
) {
    // Because pointerInput is keyed on Unit, the gesture handler is not restarted on
    // recomposition, so it keeps the onClickDismiss it first captured.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.melroRioPrimaryColor))
            .padding(horizontal = 8.dp)
            .pointerInput(Unit) {
                // Dragging the title bar downwards dismisses the panel
                detectVerticalDragGestures(onVerticalDrag = { _, dragAmount ->
                    onClickDismiss.let {
                        // Positive dragAmount means downward movement; upward or zero movement is
                        // ignored. onVerticalDrag fires for each movement in one gesture, so one
                        // long drag can call this more than once.
                        if (dragAmount > 0) it()
                    }
                })
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            color = MaterialTheme.colors.primaryVariant,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The weighted spacer takes the leftover width, pushing the OK button to the far end.
        Spacer(Modifier.weight(1f))
        // The state holder is passed rather than its value, so goAhead sees the selection as it
        // stands at the click.
        TextButton(
            onClick = { goAhead(onSubmit, selected) },
            content = { Text(text = stringResource(android.R.string.ok)) },
        )
    }
}
