/*
 * Draws a full-width title bar in the primary color that also serves as a swipe-down handle for
 * dismissing. The drag handler calls onClickDismiss at most once per drag: a flag is cleared when
 * a drag starts and set on the first downward movement. The title shows only when it is non-null,
 * on one line, cut off with an ellipsis.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

internal class TitleRow(
    private val onClickDismiss: () -> Unit,
    private val title: String?,
) {
    @Composable
    operator fun invoke() {
        // Background comes before padding in the modifier chain, so the color also fills the 8dp
        // padding around the title.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.melroRioPrimaryColor))
                    .padding(8.dp)
                    .pointerInput(Unit) {
                        // Dragging downwards dismisses the panel
                        var dismissed = false
                        // The flag sits outside the detector, which handles gesture after gesture,
                        // so onDragStart must clear it for each new drag to dismiss again.
                        detectVerticalDragGestures(onDragStart = { dismissed = false }) { _, dragAmount ->
                            if (dragAmount > 0 && !dismissed) {
                                // A positive dragAmount means downward movement. Setting the flag
                                // first means later deltas in the same drag, such as 3px and then
                                // 5px, trigger nothing more.
                                dismissed = true
                                // Runs once per downward swipe.
                                onClickDismiss()
                            }
                        }
                    },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            title?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colors.primaryVariant,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
