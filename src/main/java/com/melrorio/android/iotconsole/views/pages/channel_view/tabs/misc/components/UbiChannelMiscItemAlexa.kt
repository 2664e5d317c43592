/*
 * Shows a channel settings row with the field preferred for Alexa, and lets the user pick a
 * different one. When no preferred field is computed, the row shows a localized system-default
 * label instead. Tapping the row starts onClickAlexa in a coroutine tied to the composable's
 * scope. That function opens the shared field picker, waits for a choice, saves it on the channel,
 * sends a channels-changed event and shows a snackbar. The finally block always hides the loading
 * indicator, user cancellation is silent, and any other exception opens an error dialog.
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
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_channel_fields_provider.UbiChannelFieldsProviderState
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.computedLabel
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.availableFieldsForAlexa
import com.melrorio.android.iotconsole.entities.channel.v2.computedAlexaPreferredField
import com.melrorio.android.iotconsole.entities.channel.v2.saveAlexa
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun UbiChannelMiscItemAlexa(
    channel: UbiChannel,
    fieldsProviderState: UbiChannelFieldsProviderState
) {

    // This scope is cancelled when the row leaves composition, so a pending picker or save started
    // from it is cancelled too.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val preferredField = channel.computedAlexaPreferredField

    // A null preferred field shows the localized system-default text rather than an empty label.
    val preferredFieldLabel = preferredField?.computedLabel
        ?: context.getString(R.string.SystemDefault)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clickable {
                // The whole flow runs on the IO dispatcher, including the wait on the picker and
                // the save.
                scope.launch(Dispatchers.IO) {
                    onClickAlexa(
                        context,
                        context.getString(R.string.Channel_Alexa_PreferredField),
                        channel,
                        preferredField,
                        fieldsProviderState
                    )
                }
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {

        Text(
            context.getString(R.string.Channel_Alexa_PreferredField),
            fontSize = 16.sp,
            color = MaterialTheme.colors.secondary
        )

        UbiHelpButton(
            title = context.getString(R.string.Channel_Alexa_PreferredField),
            content = HelpButtonContent.Text(
                text = context.getString(R.string.Channel_Alexa_PreferredField_Description)
            ),
            size = 20.dp
        )

        // The weighted spacer pushes the current label and the chevron to the row's end, even
        // though the arrangement is Center.
        Spacer(Modifier.weight(1f))

        Text(preferredFieldLabel, fontSize = 16.sp)

        Icon(
            modifier = Modifier.size(12.dp),
            painter = painterResource(R.drawable.chevron_forward),
            tint = MaterialTheme.colors.secondary,
            contentDescription = null
        )
    }
}

suspend fun onClickAlexa(
    context: Context,
    title: String,
    channel: UbiChannel,
    selectedField: UbiChannelField?,
    fieldsProviderState: UbiChannelFieldsProviderState
) {
    try {
        // The picker gets a fresh mutable copy of the channel's Alexa-eligible fields.
        val fields = channel.availableFieldsForAlexa.toMutableList()

        // Suspends until the picker closes, with the current preferred field preselected.
        val result = fieldsProviderState.open(
            title = title,
            channelFields = fields,
            initChannelField = selectedField,
        )

        // Any result other than Submit becomes UserCancelled, so nothing is saved and the catch
        // block shows no error.
        if (result !is UbiChannelFieldsProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }

        val field = result.ubiChannelField

        UbiApp.singleton.dialogEventDispatcher.showLoading()
        // Waits half a second after the loading indicator appears and before the save.
        delay(500)

        // A submitted null field is passed to saveAlexa as a null key; otherwise the field's key
        // is saved.
        if (field != null) {
            channel.saveAlexa(context, field.key)
        } else {
            channel.saveAlexa(context, null)
        }

        // Tells event subscribers that channel data changed after the save.
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)

        // The title is formatted into the Updated string for the confirmation message.
        UbiApp.singleton.dialogEventDispatcher.showSnack(
            message = context.getString(R.string.Updated, title)
        )

    } catch (e: Exception) {

        // UserCancelled is the normal exit when the picker is dismissed, so nothing is shown.
        if (e is UbiError.UserCancelled) {
            // no op
        } else {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }

    } finally {
        // Runs on every exit, including a cancel before showLoading was reached, so hideLoading
        // can be called without a matching show.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
