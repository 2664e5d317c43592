/*
 * Draws the regions sheet's title bar and lets a drag on it ask the caller to dismiss the sheet.
 * The bar is a full-width row on the app's primary color, and it holds the title cut to one line
 * with an ellipsis.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

internal class RegionsPanelHeader(
    private val onDismissRequest: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // Background comes before padding, so the color also fills the padded area. Keying
        // pointerInput on the callback restarts the gesture handler when a new callback arrives.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.melroRioPrimaryColor))
                .padding(8.dp)
                .pointerInput(onDismissRequest) {
                    // A downward drag on the header dismisses the sheet.
                    detectVerticalDragGestures { _, dragAmount ->
                        if (dragAmount > 0f) {
                            // Runs for each drag event with a positive, downward delta, so one
                            // swipe may call it more than once; upward deltas do nothing.
                            onDismissRequest.invoke()
                        }
                    }
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = stringResource(id = R.string.UbiAccountAddCachedView_Regions_Title),
                color = MaterialTheme.colors.primaryVariant,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
