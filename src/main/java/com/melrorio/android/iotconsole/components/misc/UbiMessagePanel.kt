/*
 * Draws a full-width inline message row whose look comes wholly from the MessageType. The type
 * picks one colour resource and one drawable. The colour then fills the background at 12% alpha,
 * draws the 1dp border and tints the icon, while the text keeps the theme's text colour. The
 * caller's modifier comes first in the chain, so anything it adds sits outside the coloured box.
 */
package com.melrorio.android.iotconsole.components.misc

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * Inline message box: an icon and the message on a tint of the type's colour (red for errors,
 * orange for warnings, blue for information).
 */
@Composable
fun UbiMessagePanel(
    modifier: Modifier = Modifier,
    message: String,
    type: MessageType = MessageType.Warning
) {
    // Both whens have no else branch, so a new MessageType value won't compile until it gets a
    // colour here and an icon below.
    val color = when (type) {
        MessageType.Error -> colorResource(R.color.melroRioRedColor)
        MessageType.Warning -> colorResource(R.color.orange)
        MessageType.Info -> colorResource(R.color.melroRioBlueColor)
    }
    val icon = when (type) {
        MessageType.Error -> R.drawable.xmark_circle
        MessageType.Warning -> R.drawable.exclamationmark_triangle_fill
        MessageType.Info -> R.drawable.exclamationmark_circle
    }
    // One shape serves both background and border, so the fill and the outline share the 8dp
    // corners.
    val shape = RoundedCornerShape(8.dp)
    // Modifier order decides the layout: the first padding adds a 4dp gap outside the box, and the
    // second insets the content 12dp by 8dp inside the border.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(color.copy(alpha = 0.12f), shape)
            .border(1.dp, color, shape)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription makes accessibility services skip the icon, so only the text
        // is read out.
        Icon(
            painter = painterResource(id = icon),
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(18.dp)
        )
        Text(
            text = message,
            color = UbiAppStyle.styleSheet.melroRioTextColor,
            fontSize = 14.sp
        )
    }
}
