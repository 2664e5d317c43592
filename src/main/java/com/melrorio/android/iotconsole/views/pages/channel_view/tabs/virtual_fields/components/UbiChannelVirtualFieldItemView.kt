/*
 * Renders one virtual field of a channel as a rounded card. The field's label sits on top, then a
 * divider, then three gray one-line rows for the parameters, the source function name and the
 * unit. Parameter labels are worked out against the passed channel before the layout is built.
 * Taps and long presses anywhere on the card go straight to the caller's two callbacks, and the
 * view keeps no state of its own.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.computedLabel
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

@Composable
fun UbiChannelVirtualFieldItemView(
    channel: UbiChannel,
    virtualField: UbiChannelField,
    onTap: () -> Unit,
    onLongPress: () -> Unit
) {

    // Labels are joined with a bare comma and no space, so ["a", "b"] becomes "a,b". An empty list
    // gives an empty string, and the row then shows only its caption and ": ".
    val params = virtualField.virtualSourceFunction.computeFuncParamsLabelForChannel(channel)
        .joinToString(",")
    val funcName = virtualField.virtualSourceFunction.funcName

    // Modifier order matters here. Padding comes before background, so the rounded card is inset
    // 16dp from each side and 5dp top and bottom. Because pointerInput also follows the padding,
    // touches in that outer margin do not reach the callbacks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .background(
                color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                shape = RoundedCornerShape(8.dp)
            )
            .pointerInput(Unit) {
                // A press held past the long-press timeout fires only onLongPress; a short press
                // fires only onTap.
                detectTapGestures(
                    onTap = {
                        onTap()
                    },
                    onLongPress = {
                        onLongPress()
                    },
                )
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // This column has a fillMaxWidth child, so it widens to the card and the divider spans the
        // full width.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // field name.
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    modifier = Modifier
                        .padding(10.dp),
                    text = virtualField.computedLabel
                )
            }
            // Separates the field's label from the function details below it.
            Divider()
            // func info
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Built once and shared by the three detail rows, so all of them use the same gray
                // 12sp style.
                val textStyle = TextStyle(
                    color = Color.Gray,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.SansSerif
                )

                // Limited to one line with an ellipsis, so a long parameter list is cut off
                // instead of making the card taller.
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = stringResource(R.string.VirtualField_Parameters) + ": " + params,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = textStyle
                )

                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = stringResource(R.string.VirtualField_SourceFunction) + ": " + funcName,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = textStyle
                )

                // The unit's label comes from the field's unit extension, and the row is clipped
                // to one line like the rows above.
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = stringResource(R.string.VirtualField_Unit) + ": " + virtualField.unit.label,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = textStyle
                )
            }
        }
    }
}
