/*
 * Renders a 36 dp icon stacked above a 12 sp caption as a composable that takes a RowScope. Both
 * the icon and the caption use the shared theme text colour.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

private class UBiIconButtonContent(
    private val imagePainter:Painter,
    private val text:String,
) :@Composable (RowScope) -> Unit{
    @Composable
    override fun invoke(button: RowScope) {
            // The column fills the full width and centers its children on both axes, so the icon
            // and caption stay centered however wide the row is.
            Column (
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ){
            // contentDescription is null, so screen readers get no label from the icon and rely on
            // the caption text below it.
            Icon(
                modifier = Modifier.size(36.dp),
                painter = imagePainter,
                contentDescription = null,
                tint = UbiAppStyle.styleSheet.melroRioTextColor
            )

            Text(
                text = text,
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 12.sp
            )


        }
    }
}
