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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

// BuildRow is a composable that draws one labelled row with an
// optional value, help button, chevron and bottom divider.
@Composable fun BuildRow(
    label: String,
    labelColor: Color = MaterialTheme.colors.secondary,
    value: String = "",
    valueColor: Color = UbiAppStyle.styleSheet.melroRioTextColor,
    description: String = "",
    bottomBorderVisible: Boolean = true,
    actionEnabled: Boolean = true,
    action: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = actionEnabled) {
                if (actionEnabled) {
                    action?.invoke()
                }
            }
            .padding(12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = labelColor,
            fontSize = 16.sp
        )
        // The help button appears only for a non-empty description and reuses the label as its
        // title.
        if (description != "") {
            UbiHelpButton(
                title = label,
                content = HelpButtonContent.Text(description),
            )
        }
        // Leftover width after the label and help button is split 0.1 : 1, so the gap gets about a
        // tenth of the value box. For example, 220dp left gives a 20dp spacer and a 200dp box.
        Spacer(Modifier.weight(0.1f))
        // The value text is capped at this box's measured width, so a long value ellipsizes on one
        // line instead of pushing the chevron out of the row.
        BoxWithConstraints(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Text(
                text = value,
                modifier = Modifier.widthIn(
                    max = this.maxWidth
                ),
                color = valueColor,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The chevron appears only when a tap would actually run an action.
        if (action != null && actionEnabled) {
            Icon(
                painter = painterResource(id = R.drawable.chevron_forward),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colors.secondary,
            )
        }
    }
    // The divider is emitted outside the Row, so it lands in the caller's layout below the row.
    if (bottomBorderVisible) {
        Divider()
    }
}
