/*
 * Two composables show a one-button alert with a title, a message and a close button: one fills
 * the slots of a Material AlertDialog, the other draws its own card inside a bare Dialog. Both use
 * the single btnCloseOnClick callback for the button and for dismissal by back press or outside
 * tap. Neither holds visibility state, so the alert stays on screen while it is composed and the
 * caller has to stop composing it from that callback. A title header band is drawn only when the
 * title is non-empty.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * The two branches below differ only in whether a title slot is passed to AlertDialog, so an empty
 * title leaves no header band; the message and button slots are the same in both.
 */
@Composable
fun UbiAlertViewAlertDialog(
    modifier: Modifier = Modifier,
    title: String,
    message: String,
    btnCloseText: String,
    btnCloseOnClick: () -> Unit
) {
    // This is an exact match on the empty string, so a title of a single space takes the else
    // branch and shows a coloured header band with blank text.
    if (title == "") {
        AlertDialog(
            modifier = modifier
                .background(MaterialTheme.colors.primary),
            onDismissRequest = btnCloseOnClick,
            text = {
                Text(
                    text = message,
                    modifier = Modifier
                        .fillMaxWidth(),
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    textAlign = TextAlign.Center
                )
            },
            confirmButton = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The Column stacks this full-width divider above the button, which separates
                    // the action from the message.
                    Divider()
                    // The "Ok" test tag lets UI tests find the button whatever btnCloseText holds;
                    // both branches use the same tag.
                    TextButton(
                        modifier = Modifier
                            .testTag("Ok")
                            .fillMaxWidth(),
                        onClick = btnCloseOnClick
                    ) {
                        Text(
                            text = btnCloseText,
                            modifier = Modifier
                                .fillMaxWidth(),
                            color = colorResource(R.color.melroRioBlueColor),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        )
    } else {
        // Here the title is passed, wrapped in a full-width Column whose background colour makes a
        // band across the dialog.
        AlertDialog(
            modifier = modifier
                .background(MaterialTheme.colors.primary),
            onDismissRequest = btnCloseOnClick,
            title = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.melroRioPrimaryColor)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = title,
                        modifier = Modifier
                            .fillMaxWidth(),
                        color = MaterialTheme.colors.primaryVariant,
                        textAlign = TextAlign.Center
                    )
                }
            },
            text = {
                Text(
                    text = message,
                    modifier = Modifier
                        .fillMaxWidth(),
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    textAlign = TextAlign.Center
                )
            },
            confirmButton = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Divider()
                    TextButton(
                        modifier = Modifier
                            .testTag("Ok")
                            .fillMaxWidth(),
                        onClick = btnCloseOnClick
                    ) {
                        Text(
                            text = btnCloseText,
                            modifier = Modifier
                                .fillMaxWidth(),
                            color = colorResource(R.color.melroRioBlueColor),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        )
    }
}

/**
 * This has the same parameters as the AlertDialog variant, but it builds the card by hand, so the
 * width, corner radius, elevation and padding are all set here.
 */
@Composable
fun UbiAlertView(
    modifier: Modifier = Modifier,
    title: String,
    message: String,
    btnCloseText: String,
    btnCloseOnClick: () -> Unit
) {
    // Dialog calls btnCloseOnClick on back press or outside tap, so dismissing has the same effect
    // as pressing the button.
    Dialog(onDismissRequest = btnCloseOnClick) {
        BoxWithConstraints {
            // This caps the card at 560dp: with 411dp of available width the card is 411dp wide,
            // and with 800dp it is 560dp.
            val width = if (maxWidth < 560.dp) maxWidth else 560.dp
            val shape = RoundedCornerShape(12.dp)
            // The caller's modifier comes first in the chain, and the computed width is appended
            // after it.
            Surface(
                modifier = modifier.width(width),
                shape = shape,
                color = MaterialTheme.colors.surface,
                elevation = 8.dp
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Like the exact empty check above, this treats only the empty string as no
                    // title, so whitespace still produces a header band.
                    if (title.length > 0) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(colorResource(R.color.melroRioPrimaryColor))
                                .padding(start = 12.dp, end = 12.dp, top = 16.dp, bottom = 16.dp)
                        ) {
                            Text(
                                text = title,
                                modifier = Modifier
                                    .fillMaxWidth(),
                                color = MaterialTheme.colors.primaryVariant,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.h6
                            )
                        }
                    }
                    // The message fills the width with centred text, so its lines are centred
                    // inside the 16dp side padding.
                    Text(
                        text = message,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 20.dp),
                        color = UbiAppStyle.styleSheet.melroRioTextColor,
                        textAlign = TextAlign.Center
                    )
                    // The divider fills the card width because the Column fills the Surface.
                    Divider()
                    // The button is a plain Text with a clickable modifier and no ripple, so there
                    // is no visual feedback on a press. Because the padding comes before
                    // clickable, only the area inside the 16dp padding responds to taps. The
                    // interaction source is remembered once. The click wrapper is remembered per
                    // btnCloseOnClick instance, so passing a new lambda creates a new wrapper.
                    // This button carries no test tag, unlike the AlertDialog variant.
                    Text(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                            .clickable(
                                interactionSource = remember(::MutableInteractionSource),
                                indication = null, // disables ripple
                                onClick = remember(btnCloseOnClick) { { btnCloseOnClick() } }
                            ),
                        text = btnCloseText,
                        color = colorResource(R.color.melroRioBlueColor),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
