/*
 * Draws a full-width title bar: a Row in the primary color holding the Login_Regions_Title string
 * on one line. Tapping the bar calls onDismissRequest, so the bar also acts as a close control.
 */
package com.melrorio.android.iotconsole.views.pages.login

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

@Composable
internal fun TitleBarContent(
    onDismissRequest: () -> Unit
) {
    // pointerInput is keyed on onDismissRequest, so its gesture coroutine restarts when the
    // callback changes instead of calling a stale one. The remembered block stays stable
    // otherwise. Because pointerInput comes after padding, taps on the 8dp padding border miss it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.melroRioPrimaryColor))
            .padding(8.dp)
            .pointerInput(
                onDismissRequest,
                remember<suspend PointerInputScope.() -> Unit>(onDismissRequest) {
                    { detectTapGestures(onTap = { onDismissRequest() }) }
                }
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The title is capped at one line with an ellipsis, so long titles don't grow the bar's
        // height.
        Text(
            text = stringResource(R.string.Login_Regions_Title),
            color = MaterialTheme.colors.primaryVariant,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
