/*
 * Draws a one-row title bar for the language panel, with the title on the left and a submit button
 * on the right. A downward swipe on the bar dismisses the panel through onClickDismiss. The button
 * reads the shared selectedLanguage state and hands its current value to onSubmit. The caller owns
 * that state and the two callbacks.
 */
package com.melrorio.android.iotconsole.components.ubi_languages_provider

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiLanguage

@Composable
internal fun LanguageTitleBar(
    onClickDismiss: () -> Unit,
    title: String,
    onSubmit: (UbiLanguage) -> Unit,
    selectedLanguage: MutableState<UbiLanguage?>
) {
    // The padding comes after the background, so the color fills the 8dp side insets too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.melroRioPrimaryColor))
            .padding(horizontal = 8.dp)
            .pointerInput(Unit) {
                // Keyed on Unit, so the detector is set up once. The first drag step with a positive,
                // downward amount calls onClickDismiss, once per swipe.
                var dismissed = false
                // onDragStart clears the flag at the start of each new drag, so a later swipe can
                // dismiss again.
                detectVerticalDragGestures(onDragStart = { dismissed = false }) { change, dragAmount ->
                    if (dragAmount > 0 && !dismissed) {
                        dismissed = true
                        onClickDismiss()
                    }
                }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A long title stays on one line and ends in an ellipsis.
        Text(
            text = title,
            color = MaterialTheme.colors.primaryVariant,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The weighted spacer takes the width the other children leave free, which pushes the
        // button to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        // A tap with no language selected does nothing, because onSubmit is only called with a
        // non-null value.
        TextButton(
            onClick = { selectedLanguage.value?.let { onSubmit(it) } },
            modifier = Modifier,
            colors = ButtonDefaults.buttonColors(
                backgroundColor = colorResource(id = R.color.melroRioPrimaryColor),
                contentColor = Color.White
            ),
            content = { Text(text = stringResource(id = R.string.ubi_languages_provider_panel_submit_alias)) }
        )
    }
}
