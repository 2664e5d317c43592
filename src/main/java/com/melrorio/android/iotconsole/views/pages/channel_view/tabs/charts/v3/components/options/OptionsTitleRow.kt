/*
 * Composable title bar for the options panel: a full-width row in the primary colour that shows
 * the options label and calls the dismiss callback when dragged downward.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

class OptionsTitleRow(
    private val onClickDismiss: ()->Unit
){

    @Composable
    operator fun invoke(){
        // Padding comes after background, so the colour also fills the padded area. Keying
        // pointerInput on Unit means recomposition does not restart the gesture block.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.melroRioPrimaryColor))
                .padding(8.dp)
                .pointerInput(Unit) {
                    // A downward drag dismisses the panel
                    detectVerticalDragGestures{ _: PointerInputChange, dragAmount: Float ->
                        if(dragAmount > 0)
                            // The detector reports a delta for each pointer move, so one downward
                            // drag can call onClickDismiss several times. Upward or zero deltas
                            // are ignored.
                            onClickDismiss()
                    }
                },
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ){
            // The label stays on one unwrapped line and is cut with an ellipsis when the row is
            // too narrow.
            Text(
                text = stringResource(id = R.string.UbiChartView_Options),
                color = MaterialTheme.colors.primaryVariant,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )

            // The weighted spacer takes the leftover width, which keeps the label at the start.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
