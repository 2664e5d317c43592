/*
 * Shows one settings row for an enum-valued channel feature and lets the user pick a new value for
 * it. ModuleForEnum takes the feature's first metadata key and builds the option list, the help
 * text and the current value label from it; a tap launches onClick on an IO coroutine. onClick
 * opens the confirmation provider with the options and passes a submitted option to
 * updateMetadataValue. That function checks the value with validateInput, writes it into a copy of
 * the channel metadata, saves it, broadcasts ChannelsChanged and shows a snack. Its finally block
 * always hides the loading dialog, and onClick does not report a cancelled picker as an error.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataValue
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.saveMetadata
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile
import com.melrorio.android.iotconsole.extensions.toDp
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ModuleForEnum(
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState
) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // first() throws on an empty key list, and the catch turns that into a null key. The row then
    // shows Unset, offers no options, and a tap saves nothing.
    val key = try {
        feature.metadataKeys.first()
    } catch (e: Exception) {
        null
    }
    val valueOptions = key?.enumValueOptions(context, channel) ?: emptyList()

    // The help text is built from blocks joined by a blank line. It starts with the feature
    // description if that is non-empty, then adds "label\ndescription" for each option that has a
    // description. If no block qualifies the string is empty, and the help button at the check
    // below is not shown.
    val helpSubtext = mutableListOf<String>().apply {
        feature.uiDescription(context).also { helpText ->
            if (helpText.isNotEmpty()) add(helpText)
        }

        valueOptions.map { option ->
            val text = option.enumValueDescription(context)

            if (text.isNotEmpty()) {
                "${option.enumValueLabel(context)}\n${option.enumValueDescription(context)}"
            } else {
                null
            }
        }.filterNotNull().forEach { add(it) }
    }.joinToString("\n\n")

    // The label falls back to Unset when the key is null, the metadata dict is null, the key is
    // missing from it, or the stored value equals the empty value for its own key.
    val valueLabel = key?.let { key ->
        channel.metadata.dict?.get(key)?.let { value ->
            if (value != UbiChannelMetadataValue.empty(value.key)) value.enumValueLabel(context) else null
        } ?: context.getString(R.string.Unset)
    } ?: context.getString(R.string.Unset)

    // Measured width of the label row, used to cap the label text width
    var rowWidth by remember { mutableStateOf(0) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clickable {
                // Dispatchers.IO keeps the picker wait and the save off the main thread. The scope
                // comes from rememberCoroutineScope, so it is cancelled when this row leaves
                // composition.
                coroutineScope.launch(Dispatchers.IO) {
                    onClick(
                        context = context,
                        title = feature.label(context),
                        channel = channel,
                        metadataKey = key,
                        metadataValueOptions = valueOptions,
                        systemConfirmationsProviderState = systemConfirmationsProviderState
                    )
                }
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // rowWidth starts at 0, so on the first frame the label is capped at zero width until this
        // callback reports the real size and triggers recomposition. Afterwards the label may take
        // 80% of this row, for example 400 of 500 px, with the rest left for the help button.
        Row(
            modifier = Modifier.weight(0.6f).onGloballyPositioned { coordinates ->
                rowWidth = coordinates.size.width
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = feature.label(context),
                modifier = Modifier.widthIn(max = (rowWidth * 0.8).toFloat().toDp()),
                color = MaterialTheme.colors.secondary,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )

            if (helpSubtext.isNotEmpty()) {
                UbiHelpButton(
                    content = HelpButtonContent.Text(helpSubtext),
                    title = feature.label(context),
                    size = 20.dp
                )
            }
        }

        Spacer(Modifier.width(5.dp))

        Row(
            modifier = Modifier
                .weight(0.4f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = valueLabel,
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        Icon(
            painter = painterResource(R.drawable.chevron_forward),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = MaterialTheme.colors.secondary
        )
    }
}

suspend fun onClick(
    context: Context,
    title: String,
    channel: UbiChannel,
    metadataKey: UbiChannelMetadataKey?,
    metadataValueOptions: List<UbiChannelMetadataValue>,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState
) {
    try {
        // The dialog gets an empty title, and the feature title is used only later in the success
        // snack. This call suspends until the user submits or leaves the picker.
        val result = systemConfirmationsProviderState.open(
            title = "",
            options = metadataValueOptions.map { option ->
                UbiSystemConfirmationsProviderState.Option(
                    label = option.enumValueLabel(context),
                    raw = option
                )
            }
        )

        // Any result other than Submit becomes UserCancelled, which the catch below swallows
        // silently. A Submit whose raw is not a UbiChannelMetadataValue is ignored without any
        // message.
        if( result is UbiSystemConfirmationsProviderState.Result.Submit) {
            (result.option.raw as? UbiChannelMetadataValue)?.let { providedValue ->
                updateMetadataValue(
                    context = context,
                    title = title,
                    channel = channel,
                    metadataKey = metadataKey,
                    inputValue = providedValue
                )
            }
        } else {
            throw UbiError.UserCancelled
        }
    } catch(e: Exception) {
        // updateMetadataValue handles its own errors, so only failures from opening the picker or
        // from the mapping above reach the shared error dialog here.
        if( e !is UbiError.UserCancelled ) {
            UbiApp.singleton.dialogEventDispatcher.showError(
                context = context,
                error = e
            )
        }
    }
}

suspend fun updateMetadataValue(
    context: Context,
    title: String,
    channel: UbiChannel,
    metadataKey: UbiChannelMetadataKey?,
    inputValue: UbiChannelMetadataValue
) {
    // A null key returns at once, without a loading dialog or any message.
    if (metadataKey == null) return

    try {
        // Validation runs before showLoading, so an empty value throws InvalidInput before the
        // loading dialog appears. That error is shown by the catch, and the finally block still
        // calls hideLoading.
        val validatedValue = validateInput(inputValue)
        UbiApp.singleton.dialogEventDispatcher.showLoading()

        // The loading dialog stays up for 500 ms before the save starts.
        delay(500L)

        // If the metadata dict is null, the !! throws and the catch shows an error. Otherwise the
        // copy gets the chosen value, which adds the key or replaces its old value.
        val updatedDict = channel.metadata.dict!!.toMutableMap()
        updatedDict[metadataKey] = validatedValue

        // ChannelsChanged is sent only after saveMetadata returns normally, because a failed save
        // jumps straight to the catch.
        channel.saveMetadata(context, updatedDict.asJSONObject())
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)

        // R.string.Updated is formatted with the feature title passed in from the row.
        val updatedMessage = context.getString(R.string.Updated, title)
        UbiApp.singleton.dialogEventDispatcher.showSnack(updatedMessage)
    } catch (exception: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(
            context = context,
            error = exception
        )
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

/**
 * Only the empty value for the input's own key is rejected, and any other value is returned
 * unchanged.
 */
fun validateInput(input : UbiChannelMetadataValue): UbiChannelMetadataValue  {
    if (input == UbiChannelMetadataValue.empty(input.key)) {
        throw UbiError.InvalidInput
    }

    return input
}
