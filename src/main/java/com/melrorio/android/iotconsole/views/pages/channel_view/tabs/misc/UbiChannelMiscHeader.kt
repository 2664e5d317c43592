/*
 * Builds the misc tab's header block as one column of titled sections. Each section title comes
 * from the private helper below, which shows a help button only when it is given a description.
 * Here only the timezone section passes one. The timezone row is always present. The Alexa and
 * Google Home rows depend on support checks that take the context. The rows receive the providers'
 * current state values, read during composition.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_channel_fields_provider.UbiChannelFieldsProviderState
import com.melrorio.android.iotconsole.components.ubi_timezones_provider.UbiTimezonesProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.isSupportAlexa
import com.melrorio.android.iotconsole.entities.channel.v2.isSupportGoogleHome
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc.components.UbiChannelMiscItemAlexa
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc.components.UbiChannelMiscItemGoogleHome
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc.components.UbiChannelMiscItemTimezone

/**
 * First item of the misc list: the timezone row, then the Alexa and Google Home preferred field
 * rows when the current server supports them, each under its section title.
 */
@Composable
fun UbiChannelMiscHeader(
    channel: UbiChannel,
    context: Context,
    timezonesProviderState: State<UbiTimezonesProviderState>,
    fieldsProviderState: State<UbiChannelFieldsProviderState>,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        UbiChannelMiscSectionTitle(
            title = context.getString(R.string.Channel_Timezone),
            description = context.getString(R.string.Channel_Timezone_Description)
        )
        // Reading timezonesProviderState.value here makes this header recompose whenever the
        // timezone provider state changes.
        UbiChannelMiscItemTimezone(channel, timezonesProviderState.value)

        // Both support checks run on every recomposition, and each section is decided
        // independently, so either, both or neither may show.
        if (channel.isSupportAlexa(context)) {
            UbiChannelMiscSectionTitle(title = context.getString(R.string.Channel_Alexa))
            // The Alexa and Google Home rows read the same fields provider state.
            UbiChannelMiscItemAlexa(channel, fieldsProviderState.value)
        }

        if (channel.isSupportGoogleHome(context)) {
            UbiChannelMiscSectionTitle(title = context.getString(R.string.Channel_GoogleHome))
            UbiChannelMiscItemGoogleHome(channel, fieldsProviderState.value)
        }
    }
}

// Section title in the same form as the sensor slots title; the help button shows only for a
// non-empty description.
@Composable
private fun UbiChannelMiscSectionTitle(title: String, description: String = "") {
    // The start and top padding place each title above its rows. With Start arrangement and no
    // weight on the text, the help button sits right after the title text rather than at the row's
    // end.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 10.dp, top = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = MaterialTheme.colors.secondary, fontSize = 16.sp)
        if (description.isNotEmpty()) {
            UbiHelpButton(title = title, content = HelpButtonContent.Text(description), size = 20.dp)
        }
    }
}
