/*
 * Draws the header of the view-options dialog as one row, with the title on the left and a save
 * button pushed to the right. A downward vertical drag anywhere on the row calls onClickDismiss.
 * The button passes onSubmit and the shared viewOptionRows state to goAhead. The header never
 * reads the row list itself; it only passes it on, so the header and the item rows share one
 * MutableState.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider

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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVPref

@Composable
private fun ViewOptionHeader(
    onClickDismiss: () -> Unit,
    title: String,
    viewOptionRows: MutableState<List<ViewOptionRow>>,
    onSubmit: (List<UbiChannelVPref.Companion.FieldProperties>) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.melroRioPrimaryColor))
            .padding(horizontal = 8.dp)
            .pointerInput(Unit) {
                // This runs for every drag event, and dragAmount is the vertical movement since
                // the previous event, where a positive value means downward, so one downward
                // gesture can call onClickDismiss several times.
                detectVerticalDragGestures(
                    onVerticalDrag = { _, dragAmount ->
                        // any downward drag closes the dialog
                        if (dragAmount > 0.0f) {
                            onClickDismiss()
                        }
                    },
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            color = MaterialTheme.colors.primaryVariant,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // The weighted spacer takes all the width left over, which keeps the button at the end of
        // the row.
        Spacer(Modifier.weight(1f))

        TextButton(
            onClick = {
                goAhead(onSubmit = onSubmit, viewOptionRows = viewOptionRows)
            },
            content = saveButtonLabel
        )
    }
}
