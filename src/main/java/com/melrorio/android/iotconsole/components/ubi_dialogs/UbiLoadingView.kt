/*
 * Shows a blocking loading dialog: a Compose Dialog whose dismiss request does nothing holds a
 * rounded, surface-coloured card with a spinner and, below it, the message when there is one. It
 * stays up for as long as the caller keeps composing it.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * Modal spinner with an optional message. Back press and outside taps do nothing; it leaves when
 * the loading definition is hidden.
 */
@Composable
fun UbiLoadingView(message: String) {
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        // The test tag lets UI tests find the card, and widthIn keeps it between 120 and 280dp
        // wide. The background comes before the padding, so the 24dp inset lies inside the rounded
        // fill.
        Column(
            modifier = Modifier
                .testTag("Loading")
                .widthIn(min = 120.dp, max = 280.dp)
                .background(MaterialTheme.colors.surface, RoundedCornerShape(12.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // No progress value is given, so the spinner is indeterminate.
            CircularProgressIndicator(
                modifier = Modifier.size(40.dp),
                color = UbiAppStyle.styleSheet.melroRioLoadingColor
            )
            // An empty message shows the spinner alone.
            if (message.isNotEmpty()) {
                // Long text wraps inside the card: at the 280dp maximum, 24dp of padding on each
                // side leaves 232dp per line.
                Text(
                    text = message,
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
