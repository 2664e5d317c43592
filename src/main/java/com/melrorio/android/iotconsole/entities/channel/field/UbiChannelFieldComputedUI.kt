/*
 * Draws a channel field's unit label in Compose, either as a stacked fraction or as one clipped
 * line. The extension on UbiChannelFieldUnit fills in style defaults and hands its label to
 * ComposedUnitView, which splits the text and chooses the layout. No state is shared between the
 * two.
 */
package com.melrorio.android.iotconsole.entities.channel.field

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

@Composable
fun ComposedUnitView(modifier: Modifier,
                             unitLabel:String,
                             color: Color,
                             fontSize: Float,
                             widthIn: Dp = 36.dp,
                             maxLines: Int = 1){

    // Splitting on "/" picks the layout: "km/h" gives ["km", "h"] and becomes a fraction, "m/s/s"
    // gives three parts and is drawn whole, and "" gives [""] and is drawn as empty text.
    val labels = unitLabel.split("/")

    // Measuring the box at its widest child's max intrinsic width keeps the fraction column only
    // as wide as its longer part, so the full-width divider spans that part rather than the whole
    // parent.
    Box(modifier = modifier.width(IntrinsicSize.Max), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A label like "a/b" is drawn as a fraction: top, divider, bottom
            if (labels.size == 2) {
                val top = labels.getOrNull(0)
                val bottom = labels.getOrNull(1)

                if (top != null && bottom != null) {
                    Column(
                        modifier = Modifier,
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // Both fraction parts shrink to 70% of fontSize, so the default 12f draws
                        // each part at 8.4sp.
                        Text(
                            text = top,
                            color = color,
                            fontSize = (fontSize * .7f).sp,
                            fontWeight = FontWeight.Normal
                        )
                        Divider(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                        )
                        Text(
                            text = bottom,
                            color = color,
                            fontSize = (fontSize * .7f).sp,
                            fontWeight = FontWeight.Normal
                        )
                    }
                }
            }
            else
            {
                // A non-fraction label keeps the full fontSize, is capped at widthIn (36dp by
                // default), and is ellipsized after maxLines lines.
                Text(
                    text = unitLabel,
                    modifier = Modifier.widthIn(max = widthIn),
                    color = color,
                    fontSize = fontSize.sp,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = maxLines
                )
            }
        }
    }
}

/**
 * The defaults give a muted color from resources and a 12f font size, and widthIn and maxLines
 * pass through unchanged.
 */
@Composable
fun UbiChannelFieldUnit.ComposeUIView(modifier: Modifier = Modifier,
                                       color: Color = colorResource(id = R.color.melroRioMutedColor),
                                       fontSize: Float = "12".toFloat(),
                                       widthIn: Dp = 36.dp,
                                       maxLines: Int = 1
){
    ComposedUnitView(modifier, label, color, fontSize, widthIn, maxLines)
}
