/*
 * Composable title row with a single-line title on the left and a submit button on the right, on a
 * full-width primary-colored background. A downward drag on the row calls onClickDismiss through
 * DragDismissGesture. The button submits whatever field the shared selected state holds when it is
 * clicked.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

import androidx.compose.foundation.background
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField

internal class TitleRowContent(
    private val onClickDismiss: () -> Unit,
    private val title: String,
    private val onSubmit: (UbiChannelField) -> Unit,
    private val selected: MutableState<UbiChannelField?>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Remembered per onClickDismiss, so the gesture object stays the same across
        // recompositions until the callback changes.
        val dragDismissGesture = remember(
            key1 = onClickDismiss,
        ) { DragDismissGesture(onClickDismiss) }

        // Background comes before padding, so the color also fills the 8dp side margins.
        val modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.melroRioPrimaryColor))
            .padding(horizontal = 8.dp)
            .pointerInput(Unit, dragDismissGesture)

        // Keyed on onSubmit and the selected state object. The action reads the selection only on
        // click, so selection changes need no new action.
        val submitSelectedAction = remember(
            key1 = onSubmit,
            key2 = selected,
        ) { SubmitSelectedAction(onSubmit, selected) }

        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // The title stays on one line and ends in an ellipsis when it overflows.
            Text(
                text = title,
                color = MaterialTheme.colors.primaryVariant,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            // The weighted spacer takes all leftover width, pushing the submit button to the end
            // of the row.
            Spacer(Modifier.weight(1f))

            // The button label is the submit string resource in upper case.
            TextButton(
                onClick = submitSelectedAction,
                content = {
                    Text(
                        text = stringResource(R.string.action_submit).uppercase(),
                    )
                }
            )

        }

    }

}
