package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.extensions.ViewData
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

// The BuildRow composable draws one labelled row with an optional
// help button, a value that depends on the channel data state, an optional
// action chevron and an optional bottom divider.

@Composable fun BuildRow(
    label: String,
    labelColor: Color = MaterialTheme.colors.secondary,
    value: ViewData<List<UbiChannel>>,
    valueColor: Color = UbiAppStyle.styleSheet.melroRioTextColor,
    description: String = "",
    bottomBorderVisible: Boolean = true,
    actionEnabled: Boolean = true,
    action: (() -> Unit)? = null
){

    val context = LocalContext.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                enabled = actionEnabled,
                onClick = {
                    if(actionEnabled) action?.invoke()
                }
            )
            .padding(12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ){
        Text(
            label,
            color = labelColor,
            fontSize = 14.sp
        )

        // The help button is shown only for a non-empty description; the default "" hides it.
        if(description != ""){
            UbiHelpButton(title = label, content = HelpButtonContent.Text(description))
        }

        // Weights 0.1 and 1 split the width left after the label and help button about 1:10, so
        // the value box takes roughly 91% of it and is aligned to the end.
        Spacer(Modifier.weight(0.1f))

        BoxWithConstraints(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterEnd
        ){
            // Only Ready, Error and Pending draw a value; any other ViewData state leaves the
            // value area empty while the label, chevron and divider still show.
            when(value){
                is ViewData.Ready -> if(value.data.isEmpty()){
                    // An empty channel list is shown as "N/A" rather than a blank value.
                    Text(
                        "N/A",
                        modifier = Modifier.widthIn(max = maxWidth),
                        color = valueColor,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                } else {
                    // Channel names are joined into one line, e.g. channels "A" and "B" give "A,
                    // B"; widthIn caps the text at the box width so overflow ends in an ellipsis.
                    val gatewaysValue = value.data.joinToString(", ") { it.name }

                    Text(
                        text = gatewaysValue,
                        modifier = Modifier.widthIn(max = maxWidth),
                        color = valueColor,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }

                is ViewData.Error -> Text(
                    text = value.error,
                    modifier = Modifier.widthIn(max = maxWidth),
                    color = valueColor,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                is ViewData.Pending -> Text(
                    context.getString(R.string.Loading),
                    modifier = Modifier.widthIn(max = maxWidth),
                    color = valueColor,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                else -> {}
            }
        }

        // The chevron appears only when a click would actually run an action, matching the
        // clickable state above.
        if(action != null && actionEnabled){
            Icon(
                painter = painterResource(id = R.drawable.chevron_forward),
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp),
                tint = MaterialTheme.colors.secondary
            )
        }
    }

    // The divider sits outside the Row, so the row padding does not inset it.
    if(bottomBorderVisible){
        Divider()
    }
}
