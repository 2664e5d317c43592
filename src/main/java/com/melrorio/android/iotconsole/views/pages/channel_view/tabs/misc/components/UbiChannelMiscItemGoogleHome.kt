/*
 * Renders a full-width clickable row with the channel's preferred Google Home field, and handles a
 * tap by running a picker-and-save flow. The composable launches onClickGoogleHome on an IO
 * coroutine with the current field. That function waits for the result of fieldsProviderState,
 * shows loading, saves the choice, sends ChannelsChanged and shows a snackbar. Cancelling the
 * picker becomes UserCancelled, which is dropped without a message; other exceptions show an error
 * dialog.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc.components

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_channel_fields_provider.UbiChannelFieldsProviderState
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.computedLabel
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.availableFieldsForGoogleHome
import com.melrorio.android.iotconsole.entities.channel.v2.computedGoogleHomePreferredField
import com.melrorio.android.iotconsole.entities.channel.v2.saveGoogleHome
import com.melrorio.android.iotconsole.services.error.UbiError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun UbiChannelMiscItemGoogleHome(channel: UbiChannel, fieldsProviderState: UbiChannelFieldsProviderState) {
    // The scope belongs to this composition, so a pending picker or save coroutine is cancelled if
    // the row leaves the composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val field = channel.computedGoogleHomePreferredField
    // When the channel has no computed preferred field, the row shows the SystemDefault string
    // instead of a field label.
    val curField = field?.computedLabel ?: context.getString(R.string.SystemDefault)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clickable {
                // The picker wait, the delay and the save run in this coroutine, so the click
                // handler returns at once.
                scope.launch(Dispatchers.IO) {
                    onClickGoogleHome(
                        context, context.getString(R.string.Channel_GoogleHome_PreferredField), channel, field, fieldsProviderState
                    )
                }
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = context.getString(R.string.Channel_GoogleHome_PreferredField),
            color = MaterialTheme.colors.secondary,
            fontSize = 16.sp
        )
        UbiHelpButton(
            title = context.getString(R.string.Channel_GoogleHome_PreferredField),
            content = HelpButtonContent.Text(context.getString(R.string.Channel_GoogleHome_PreferredField_Description)),
            size = 20.dp
        )
        // The weighted spacer takes the leftover width, which pushes the value text and chevron to
        // the row's right edge.
        Spacer(Modifier.weight(1F))
        Text(
            text = curField,
            fontSize = 16.sp
        )
        Icon(
            painterResource(R.drawable.chevron_forward),
            null,
            Modifier.size(12.dp),
            MaterialTheme.colors.secondary
        )
    }
}

/**
 * Suspends until the user closes the picker, then saves only on a Submit result. The title is used
 * both as the picker heading and as the argument of the Updated snackbar string.
 */
suspend fun onClickGoogleHome(context: Context, title: String, channel: UbiChannel, currentField: UbiChannelField?, fieldsProviderState: UbiChannelFieldsProviderState) {
    try {
        // The picker gets a mutable copy of the channel's available fields.
        val availableFields =  channel.availableFieldsForGoogleHome.toMutableList()
        // Any result other than Submit falls to else and is rethrown as UserCancelled, so it takes
        // the same quiet path as a real cancel.
        when (val result = fieldsProviderState.open(title, availableFields, currentField)) {
            is UbiChannelFieldsProviderState.Result.Submit -> {
                val field = result.ubiChannelField
                UbiApp.singleton.dialogEventDispatcher.showLoading()
                // Holds the loading indicator for 500 ms before the save starts.
                delay(500)
                // A Submit with no field saves a null key, while a chosen field saves its key.
                if (field != null) {
                    channel.saveGoogleHome(context, field.key)
                } else {
                    channel.saveGoogleHome(context, null)
                }
                // Sent after the save, so listeners that reload channels see the new preferred
                // field.
                UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
                UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Updated, title))
            }
            else -> throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        // Cancellation gets no error dialog; any other failure, including one from saveGoogleHome,
        // is shown to the user.
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    } finally {
        // hideLoading runs on every path, including a cancel, where showLoading was never called.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
