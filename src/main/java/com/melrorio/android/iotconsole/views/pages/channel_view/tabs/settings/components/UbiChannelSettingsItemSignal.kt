/*
 * Builds a fixed settings row that takes no parameters. Its label and its help text both come from
 * string resources, and it reads no channel data.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton

/**
 * Last row of the sync card: the signal label with its help button. It has no value and no click
 * action.
 */
@Composable
fun UbiChannelSettingsItemSignal() {
    // Resolved once so the row text and the help dialog's title match.
    val label = stringResource(id = R.string.Channel_Settings_Signal)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With weight 1f the text takes the space the help button leaves, which keeps the button
        // at the right edge despite the Center arrangement.
        Text(
            modifier = Modifier.weight(1f),
            text = label,
            color = MaterialTheme.colors.secondary,
            fontSize = 16.sp,
            textAlign = TextAlign.Start
        )
        // The help button is the only interactive part of this row.
        UbiHelpButton(
            title = label,
            content = HelpButtonContent.Text(stringResource(id = R.string.Channel_Settings_Signal_Description)),
            size = 20.dp
        )
    }
}
