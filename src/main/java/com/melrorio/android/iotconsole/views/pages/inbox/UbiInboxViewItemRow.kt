/*
 * Lays out one message as a column: an optional date header above a row of unread dot, subject and
 * chevron. All of it sits inside a single bordered, rounded card, so header and row share one
 * click target.
 */
package com.melrorio.android.iotconsole.views.pages.inbox

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.account_message.UbiAccountMessage
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * One inbox message: its date header, then a dot while it is unread and its subject. Tapping the
 * card reads the message.
 */
@Composable
fun UbiInboxViewItemRow(message: UbiAccountMessage, onClick: () -> Unit) {
    // The clip comes after the border and before clickable, so the press ripple is cut to the same
    // 8dp corners the border draws.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                BorderStroke(0.6.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.12f)),
                RoundedCornerShape(8.dp)
            )
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
    ) {
        // Messages without createdAt show no header and start straight with the row.
        message.createdAt?.let { Header(it) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only Unread messages get the 8dp dot and 8dp spacer, so their subject starts 16dp
            // further right than a read message's.
            if (message.status == UbiAccountMessage.MessageStatus.Unread) {
                Box(
                    Modifier
                        .size(8.dp)
                        .background(colorResource(R.color.melroRioAccentColor), CircleShape)
                )
                Spacer(Modifier.size(8.dp))
            }
            // weight(1f) gives the subject all the width left after the dot and icon, which keeps
            // the chevron at the end. Longer subjects are cut at two lines with an ellipsis.
            Text(
                text = message.subject,
                modifier = Modifier.weight(1f),
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // The chevron is decorative, so it has no content description.
            Icon(
                painter = painterResource(id = R.drawable.chevron_forward),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colors.secondary
            )
        }
    }
}
