/*
 * Draws the header bar of the channel action panel, with a single-line title on the left and a
 * close icon pushed to the right end. Tapping the bar calls onClickDismiss directly, while
 * clicking the icon launches it in animateScope.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UbiChannelActionProviderDismissRow(onClickDismiss: () -> Unit, animateScope: CoroutineScope) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.melroRioPrimaryColor))
            .padding(8.dp)
            // tapping the header row dismisses the panel
            .pointerInput(Unit) { detectTapGestures(onTap = { onClickDismiss() }) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A single line with ellipsis keeps a long title from wrapping and making the bar taller.
        Text(
            stringResource(R.string.UbiChannelActionProviderPannel_Title),
            color = MaterialTheme.colors.primaryVariant,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        // The weighted spacer takes all leftover width, which pushes the icon to the row's end.
        Spacer(Modifier.weight(1f))
        // Padding comes after size, so the clickable area is the inner 9 by 14 dp. The click runs
        // onClickDismiss as a coroutine in animateScope, unlike the row tap, which calls it
        // directly.
        Icon(
            painter = painterResource(R.drawable.multiply),
            contentDescription = null,
            modifier = Modifier
                .size(14.dp)
                .padding(end = 5.dp)
                .clickable(onClick = { animateScope.launch { onClickDismiss() } }),
            tint = MaterialTheme.colors.primaryVariant,
        )
    }
}
