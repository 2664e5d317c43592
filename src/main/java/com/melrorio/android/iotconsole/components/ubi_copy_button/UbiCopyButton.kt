/*
 * Renders a small bordered button that copies the given text to the system clipboard as plain text
 * and then shows a confirmation snackbar through the app-wide dialog event dispatcher.
 */
package com.melrorio.android.iotconsole.components.ubi_copy_button

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import kotlinx.coroutines.launch

@Composable
fun UbiCopyButton(content: String?) {
    val context = LocalContext.current
    // The scope is tied to this composition, so a copy launched from a click is cancelled if the
    // button leaves the screen before it runs.
    val scope = rememberCoroutineScope()
    Box(
        modifier = Modifier
            .border(
                1.dp,
                colorResource(R.color.melroRioBlueColor),
                RoundedCornerShape(4.dp)
            )
            .padding(8.dp)
            .clickable {
                // When content is null the button still reacts to taps but copies nothing and
                // shows no snackbar.
                content?.let {
                    scope.launch {
                        // If the clipboard service is unavailable the copy is skipped, yet the
                        // snackbar below still appears.
                        ContextCompat.getSystemService(
                            context,
                            ClipboardManager::class.java
                        )?.setPrimaryClip(ClipData.newPlainText("label", it))
                        UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Pastboard_Copy_Done))
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The caption and border share the same brand colour, so the whole button reads as one
        // element.
        Text(
            text = stringResource(R.string.Pastboard_Copy),
            fontSize = 11.sp,
            style = TextStyle(
                color = colorResource(R.color.melroRioBlueColor),
            ),
        )
    }
}
