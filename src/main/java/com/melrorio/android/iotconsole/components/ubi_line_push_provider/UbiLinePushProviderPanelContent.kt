/*
 * Draws the panel's header as one row: a title on the left and a close icon on the right, over the
 * primary-colour background. The panel can be dismissed in two ways. Dragging the row downward
 * calls onClickDismiss directly. Tapping the icon launches the same callback inside the caller's
 * animateScope.
 */
package com.melrorio.android.iotconsole.components.ubi_line_push_provider

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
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
internal fun UbiLinePushProviderPanelContent(onClickDismiss: () -> Unit, animateScope: CoroutineScope) {
    // pointerInput is keyed on Unit, so the detector keeps the onClickDismiss captured first; it
    // fires on every positive drag delta, so one gesture can call it several times.
    Row(modifier = Modifier
        .fillMaxWidth()
        .background(colorResource(R.color.melroRioPrimaryColor))
        .padding(8.dp)
        .pointerInput(Unit) {
            // A downward drag on the header dismisses the panel
            detectVerticalDragGestures(onVerticalDrag = { _, dragAmount ->
                if (dragAmount > 0) onClickDismiss()
            })
        }, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The title stays on one line and is cut with an ellipsis when it is too long.
        Text(stringResource(R.string.UbiLinePushProviderPannel_Title)
            , color = MaterialTheme.colors.primaryVariant , fontSize = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)

        // The weighted spacer takes the leftover width, which pushes the icon to the row's end.
        Spacer(modifier =  Modifier.weight(1f))
        // The padding comes after size, so the 5dp sits inside the 14dp box.
        Icon(painter = painterResource(R.drawable.multiply), null, modifier = Modifier
            .size(14.dp)
            .padding(end = 5.dp)
            .clickable { animateScope.launch { onClickDismiss() } }, tint = MaterialTheme.colors.primaryVariant)
    }
}
