/*
 * Draws a rounded handle bar in a full-width strip and calls onClickDismiss when the handle is
 * tapped or when a drag over the strip first moves downward. UbiRoundDivider picks the strip's
 * modifier by mode. WithTitle adds the primary-colour background with rounded top corners and
 * shows the title; every other mode gets a bare strip and no title. RoundDivider draws the handle
 * and handles the tap.
 */
package com.melrorio.android.iotconsole.components.misc

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

@Composable
fun UbiRoundDivider(
    mode: UbiRoundDividerMode,
    title: @Composable (() -> Unit)? = null,
    onClickDismiss: () -> Unit
) {
    // A downward drag on the divider area dismisses, like tapping the handle
    val dividerModifier = when (mode) {
        UbiRoundDividerMode.WithTitle -> {
            Modifier
                .fillMaxWidth()
                .background(
                    colorResource(R.color.melroRioPrimaryColor),
                    shape = RoundedCornerShape(
                        topStart = 16.dp,
                        topEnd = 16.dp
                    )
                )
                .pointerInput(Unit) {
                    // Calls onClickDismiss at most once per drag, on its first downward move.
                    // Keyed on Unit, the detector keeps the onClickDismiss from
                    // first composition.
                    var dismissed = false
                    detectVerticalDragGestures(
                        onDragStart = { dismissed = false },
                        onVerticalDrag = { _, dragAmount ->
                            if (dragAmount > 0 && !dismissed) {
                                // A positive dragAmount means the pointer moved down. In a drag of
                                // -5px then +2px, the call happens on the +2px move. Setting the
                                // flag first makes every later move in that drag skip the call.
                                dismissed = true
                                onClickDismiss()
                            }
                        }
                    )
                }
                .padding(top = 2.dp)
        }

        else -> {
            Modifier
                .fillMaxWidth()
                .pointerInput(Unit) {
                    var dismissed = false
                    // This is the same single-dismiss drag logic as the WithTitle branch, with the
                    // handler passed as a trailing lambda.
                    detectVerticalDragGestures(onDragStart = { dismissed = false }) { _, dragAmount ->
                        if (dragAmount > 0 && !dismissed) {
                            dismissed = true
                            onClickDismiss()
                        }
                    }
                }
                .padding(top = 2.dp)
        }
    }

    Column(
        modifier = dividerModifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The handle also gets onClickDismiss, so tapping it dismisses the same way a downward
        // drag does.
        RoundDivider(
            colorResource(R.color.melroRioBorderColor),
            onClickDismiss
        )
    }
    // The title is emitted after the Column, not inside it, so the caller's layout decides where
    // it appears. A null title draws nothing.
    if (mode == UbiRoundDividerMode.WithTitle) {
        title?.invoke()
    }

}

@Composable
fun RoundDivider(color: Color, onClickDismiss: () -> Unit) {
    val modifier = Modifier
        .width(80.dp)
        .height(8.dp)
        .padding(top = 2.dp)
        .clickable { onClickDismiss() }

    Canvas(modifier = modifier) {
        // The bar's height comes from the canvas, which is 8dp minus the 2dp top padding, or 6dp.
        // The 6dp corner radius matches that height.
        val width = 80.dp.toPx()
        drawRoundRect(
            color = color,
            size = Size(width, size.height),
            cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
        )
    }
}
