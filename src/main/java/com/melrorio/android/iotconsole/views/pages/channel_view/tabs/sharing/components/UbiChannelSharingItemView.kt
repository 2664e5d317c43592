/*
 * Draws one sharing as a full-width, rounded, tinted row with the related account label at the
 * start, and reports a long press anywhere on the row through onLongPress. The row holds no state
 * of its own, so what a long press selects is up to the caller.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSharing
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * The two padding calls sit outside the background: 20 dp on the left and right, then 8 dp above
 * and below, so stacked rows have 16 dp of uncolored space between them.
 */
@Composable
fun UbiChannelSharingItemView(
    channelSharing: UbiChannelSharing,
    onLongPress: () -> Unit,
) = Row(
    modifier = Modifier
        .fillMaxWidth()
        .padding(20.dp, 0.dp)
        .padding(0.dp, 8.dp)
        .background(
            color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
            shape = RoundedCornerShape(8.dp)
        )
        .pointerInput(Unit) {
            // Only onLongPress is handled, so an ordinary tap on the row does nothing here.
            detectTapGestures(onLongPress = {
                onLongPress()
            })
        },
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically
) {
    Text(
        modifier = Modifier.padding(12.dp),
        text = channelSharing.getComputedRelatedAccountLabel(),
        color = MaterialTheme.colors.secondary
    )
    // The weighted spacer takes all remaining width, which keeps the label at the start even
    // though the arrangement is centered.
    Spacer(modifier = Modifier.weight(1.0f))
}
