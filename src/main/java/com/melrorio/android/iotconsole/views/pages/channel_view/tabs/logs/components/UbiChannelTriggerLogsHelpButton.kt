/*
 * A composable help button for trigger logs, with its title and description read from string
 * resources through the given context.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

import android.content.Context
import androidx.compose.runtime.Composable
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

@Composable
fun UbiChannelTriggerLogsHelpButton(context: Context) {
    // The title takes the shared style sheet's text color, and the description is wrapped as
    // plain-text help content.
    UbiHelpButton(
        titleColor = UbiAppStyle.styleSheet.melroRioTextColor,
        title = context.getString(R.string.Logs_Trigger),
        content = HelpButtonContent.Text(context.getString(R.string.Logs_Trigger_Description))
    )
}
