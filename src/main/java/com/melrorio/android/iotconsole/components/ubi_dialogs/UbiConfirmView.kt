/*
 * Shows a modal confirmation dialog with an optional one-line title, a centred message and a
 * bottom row holding a cancel button and an OK button. The message area is capped at half the
 * screen height and scrolls when the text is longer, so the title and buttons stay visible.
 * Dismiss requests are ignored, so the dialog stays on screen until the caller stops composing it,
 * typically from its onClickOk or onClickCancel handler.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * cancelButtonText is a string resource id resolved with stringResource, while title, message and
 * okButtonText are passed as ready-made strings.
 */
@Composable
fun UbiConfirmView(
    modifier: Modifier = Modifier,
    title: String,
    message: String,
    okButtonText: String,
    onClickOk: () -> Unit,
    onClickCancel: () -> Unit,
    cancelButtonText: Int,
) {
    val configuration = LocalConfiguration.current
    val screenHeight = configuration.screenHeightDp.dp
    // For example, a screenHeightDp of 800 caps the message box at 400.dp.
    val maxHeightDP = screenHeight / 2
    // The empty onDismissRequest means a back press or an outside tap does nothing.
    Dialog(onDismissRequest = {})
    {
        // Only the top two corners are rounded (16dp), giving the panel a bottom-sheet shape.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.surface,
                    shape = RoundedCornerShape(16.dp, 16.dp, 0.dp, 0.dp)
                ),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An empty title skips this Text entirely, so no padded blank row is reserved; a long
            // title is cut to one line with an ellipsis.
            if (title.isNotEmpty()) {
                Text(
                    text = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // weight(1F, false) lets the box shrink to fit a short message but yield space to the
            // title and buttons; heightIn stops it from growing past half the screen, and
            // verticalScroll makes longer text scrollable inside that cap.
            Box(
                modifier = Modifier
                    .weight(1F, false)
                    .fillMaxWidth()
                    .heightIn(max = maxHeightDP)
                    .verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = message,
                    modifier = Modifier
                        .padding(16.dp),
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Divider()
                // Both buttons take weight 1F, so they split the row width equally, with cancel on
                // the left and OK on the right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    TextButton(onClickCancel, modifier = Modifier.weight(1F)) {
                        Text(
                            text = stringResource(id = cancelButtonText),
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(id = R.color.melroRioBlueColor),
                            textAlign = TextAlign.Center,
                        )
                    }
                    // The "Ok" test tag lets UI tests find this button; it is filled blue with
                    // white text, while cancel shows blue text on the surface colour.
                    TextButton(
                        onClickOk, modifier = Modifier
                            .testTag("Ok")
                            .weight(1F)
                            .background(colorResource(id = R.color.melroRioBlueColor)),
                    ) {
                        Text(
                            text = okButtonText,
                            modifier = Modifier.fillMaxWidth(),
                            color = Color.White,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}
