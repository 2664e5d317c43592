/*
 * Renders a settings row for a feature whose first metadata key holds seconds, while the Custom
 * entry is typed in minutes. The composable shows the stored value as a label, as Off for 0, or as
 * Unset. A tap runs onClick on the IO dispatcher, which offers 300, 900 and 1800 seconds, Custom,
 * and Off when isAllowedOff is set. A Custom entry is converted from minutes to seconds before
 * updateMetadataValue validates it against a 60 to 1_000_000 second range, writes it into the
 * feature's constrained metadata, saves, broadcasts ChannelsChanged and shows a snack. Cancels are
 * ignored and other failures are shown.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider.UbiTextInputSheetProviderState
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataValue
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computeConstrainedMetadata
import com.melrorio.android.iotconsole.entities.channel.v2.saveMetadata
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile
import com.melrorio.android.iotconsole.extensions.isBetween
import com.melrorio.android.iotconsole.extensions.minutesToSeconds
import com.melrorio.android.iotconsole.extensions.secondsToMinutes
import com.melrorio.android.iotconsole.extensions.string
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Prefix icon for the Custom sheet, kept top level so that the suspend onClick can pass it.
 */
val frequencySecondsIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.exclamationmark_arrow_triangle_2_circlepath),
        contentDescription = null,
        modifier = Modifier.size(30.dp)
    )
}

/**
 * The suffix reads minutes because Custom input is typed in minutes, even though the stored value
 * is in seconds.
 */
val frequencySecondsUnitMinutes: @Composable () -> Unit = {
    Text(
        text = stringResource(id = R.string.Date_Unit_Minutes),
        fontSize = 16.sp
    )
}

/**
 * Which metadata entry this row edits depends only on the feature's first metadata key.
 */
@Composable
fun FrequencyInSeconds(
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
    isAllowedOff: Boolean,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    textInputSheetProviderState: UbiTextInputSheetProviderState) {
    // Clicks launch in this scope, so an open dialog flow is cancelled when the row leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // Every fixed value lies inside the 60 to 1_000_000 range that validation requires.
    val options = buildList {
        add(FrequencyInSecondsOption.Seconds(300)) // 5 min
        add(FrequencyInSecondsOption.Seconds(900)) // 15 min
        add(FrequencyInSecondsOption.Seconds(1800)) // 30 min
        add(FrequencyInSecondsOption.Custom)
        // Off is added only when isAllowedOff is set; it saves 0.
        if (isAllowedOff)
            add(FrequencyInSecondsOption.Off)
    }
    // first() throws on an empty key list, and the catch turns that into null.
    val metadataKey = try {
        feature.metadataKeys.first()
    } catch (e: Exception) {
        null
    }
    val label = feature.label(context)
    val desc = feature.uiDescription(context)
    // The value is read in seconds. It is null when there is no key, no dict or no entry.
    val metadataValue = metadataKey?.let { channel.metadata.dict?.get(it)?.seconds}
    // 0 is shown as Off, other values are formatted through a Seconds option, and null shows
    // Unset.
    val metadataValueLabel = metadataValue?.let {
        if (it == 0)
            FrequencyInSecondsOption.Off.label(context)
        else
            FrequencyInSecondsOption.Seconds(it).label(context)
    } ?: context.getString(R.string.Unset)
    // The whole row is the tap target.
    Row(modifier = Modifier
        .fillMaxWidth()
        .padding(10.dp)
        .clickable {
            // Values captured at this recomposition are what the dialogs use for prefill.
            coroutineScope.launch(Dispatchers.IO) {
                // Named arguments choose the seconds overload of onClick; unlike the other
                // overloads, this one takes no atomic unit.
                onClick(
                    context = context,
                    isAllowedOff = isAllowedOff,
                    label = label,
                    channel = channel,
                    feature = feature,
                    description = desc,
                    metadataValue = metadataValue,
                    metadataKey = metadataKey,
                    options = options,
                    systemConfirmationsProviderState = systemConfirmationsProviderState,
                    textInputSheetProviderState = textInputSheetProviderState)
            }
        },
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // Label, help button, spacer and value share this weighted row, and the chevron follows
        // outside it.
        Row(modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 on the label pushes the value to the right edge.
            Text(modifier = Modifier.weight(1f),
                text = label,
                color = MaterialTheme.colors.secondary,
                fontSize = 16.sp, textAlign = TextAlign.Start)
            // The help button appears only when there is a description.
            if (desc.isNotEmpty()) {
                UbiHelpButton(content = HelpButtonContent.Text(desc), title = label, size = 20.dp)
            }
            // Keeps at least 20 dp between the label side and the value.
            Spacer(modifier = Modifier.width(20.dp))
            // The value stays on a single line with an ellipsis.
            Text(
                text = metadataValueLabel,
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 16.sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis)
        }
        // The chevron sits outside the weighted row.
        Icon(painterResource(id=R.drawable.chevron_forward),
            contentDescription = null, tint = MaterialTheme.colors.secondary,
            modifier = Modifier.size(12.dp))
    }
}

/**
 * Of the same-named functions, this one converts the Custom entry from minutes before calling
 * updateMetadataValue.
 */
suspend fun onClick(
    context: Context,
    isAllowedOff: Boolean,
    label: String,
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
    description: String,
    metadataValue: Int?,
    metadataKey: UbiChannelMetadataKey?,
    options: List<FrequencyInSecondsOption>,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    textInputSheetProviderState: UbiTextInputSheetProviderState) {
    // The try covers both dialogs and the update, so every cancel or failure ends in the catch
    // below.
    try {
        // Each option keeps itself as raw, so the picked entry can be matched back to its type.
        val confirmationOptions = options.map {
            UbiSystemConfirmationsProviderState.Option(
                label = it.label(context),
                raw = it)
        }
        // The picker is opened with an empty title.
        val result = systemConfirmationsProviderState.open(
            title = "",
            options = confirmationOptions)
        // Any result other than Submit counts as a cancel.
        if (result is UbiSystemConfirmationsProviderState.Result.Submit) {
            // The as? cast yields null for an unexpected raw value, and that null goes to the
            // empty branch at the end, which does nothing.
            when (val x = result.option.raw as? FrequencyInSecondsOption) {
                is FrequencyInSecondsOption.Custom -> {
                    // computed minutes
                    val currentValue = metadataValue?.let {
                        // A stored 0 (Off) or null prefills an empty field. Otherwise the seconds
                        // are shown converted with secondsToMinutes.
                        if (it != 0)
                            metadataValue.secondsToMinutes.string ?: ""
                        else ""
                    } ?: ""
                    // open sheet with text input of current value of metadata
                    val textInputSheetResult = textInputSheetProviderState.open(
                        title = label,
                        message = description,
                        initValue = currentValue,
                        keyboardType = KeyboardType.NumberPassword,
                        prefixIcon = frequencySecondsIcon,
                        suffixIcon = frequencySecondsUnitMinutes)
                    // A dismissed sheet is treated like a dismissed picker.
                    if (textInputSheetResult is UbiTextInputSheetProviderState.Result.Submit) {
                        // This result shadows the picker result. The toInt below throws
                        // NumberFormatException on empty or non-numeric text; that is not
                        // UserCancelled, so the catch shows it.
                        val result = textInputSheetResult.result
                        // also we need to convert minutes to seconds
                        val intSeconds = result.toInt().minutesToSeconds
                        // Range checking happens after the conversion, so the typed minutes must
                        // convert to at least 60 seconds to be accepted.
                        updateMetadataValue(
                            context = context,
                            isAllowedOff = isAllowedOff,
                            label = label,
                            channel = channel,
                            feature = feature,
                            metadataKey = metadataKey,
                            seconds = intSeconds)
                    } else {
                        // Turns a dismissed sheet into the same silent path as a dismissed picker.
                        throw UbiError.UserCancelled
                    }
                }
                is FrequencyInSecondsOption.Off -> {
                    // update metadata to equal 0 (if it's allowed)
                    updateMetadataValue(
                        context = context,
                        isAllowedOff = isAllowedOff,
                        label = label,
                        channel = channel,
                        feature = feature,
                        metadataKey = metadataKey,
                        seconds = 0)
                }
                is FrequencyInSecondsOption.Seconds -> {
                    // update metadata
                    updateMetadataValue(
                        context = context,
                        isAllowedOff = isAllowedOff,
                        label = label,
                        channel = channel,
                        feature = feature,
                        metadataKey = metadataKey,
                        seconds = x.seconds)
                }
                // An unexpected raw value ends the flow without saving and without a message.
                null -> {}
            }
        } else {
            // A dismissed picker ends here.
            throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        // Cancels are filtered out.
        if (e !is UbiError.UserCancelled) {
            val dialogEventDispatcher = UbiApp.singleton.dialogEventDispatcher
            // Everything else, including InvalidInput, is shown.
            dialogEventDispatcher.showError(context, e)
        }
    }

}

/**
 * input may be a String (parsed), an Int or null. Any other type fails the cast. The minimum is
 * 60, higher than in the milliseconds and minutes rows, which accept 1.
 */
fun validateInputFrequencyInSeconds(
    isAllowedOff: Boolean,
    input: Any?): Int {
    // Non-numeric text parses to null, which fails the range check.
    val validatedSeconds = if (input is String) {
        input.toIntOrNull()
    } else {
        input as Int?
    }
    // 0 is handled on its own because it lies below the 60 minimum and can only mean Off.
    if (validatedSeconds == 0) {
        // is 0 seconds but is it allowed?
        val isAllowedOffNFulfilled = validatedSeconds == 0 && isAllowedOff
        // For example, 0 with isAllowedOff false throws InvalidInput instead of falling through to
        // the range check.
        if (isAllowedOffNFulfilled) {
            return validatedSeconds
        } else {
            throw UbiError.InvalidInput
        }
    } else {
        // is between 1 minute but less than 1Mil second
        val isNotValid = validatedSeconds == null || !validatedSeconds.isBetween(60, 1_000_000)
        // For example, 30 throws InvalidInput, and 120 is returned.
        if (isNotValid)
            throw UbiError.InvalidInput
        else
            return validatedSeconds!!
    }
}

/**
 * seconds is Any? because it receives Ints from the fixed options, the converted Custom value, or
 * 0 for Off.
 */
suspend fun updateMetadataValue(
    context: Context,
    isAllowedOff: Boolean,
    label: String,
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
    metadataKey: UbiChannelMetadataKey?,
    seconds: Any?) {
    // The dispatcher is looked up once and used by every step below.
    val app = UbiApp.singleton
    val dialogEventDispatcher = app.dialogEventDispatcher
    // The finally block hides loading on every path, including when the key is null and nothing
    // was shown.
    try {
        // The innermost catch already handles everything from validation through the snack. This
        // middle catch only rethrows, so errors thrown outside the inner try still pass through
        // the finally block.
        try {
            // With a null key, no dialog is shown and nothing is saved.
            if (metadataKey != null) {
                // Any failure from here on is shown through showError and not rethrown.
                try {
                    // Validation runs before loading is shown.
                    val validatedSeconds = validateInputFrequencyInSeconds(isAllowedOff = isAllowedOff, input = seconds)
                    dialogEventDispatcher.showLoading()
                    // A fixed 500 ms pause with loading shown, before the save.
                    delay(500)
                    // The base is the feature's constrained metadata, copied to a mutable map. The
                    // !! throws when its dict is null, and the inner catch shows that error.
                    val metadata = channel.computeConstrainedMetadata(
                        context = context, featureFixed = feature)
                        .dict!!.toMutableMap()
                    // The new entry is built with the same key it is stored under.
                    metadata[metadataKey] =
                        UbiChannelMetadataValue(key = metadataKey, value = validatedSeconds)
                    // The whole map is sent, so keys other than metadataKey are saved unchanged.
                    val metadataDict = metadata.asJSONObject()
                    // save metadata
                    channel.saveMetadata(context = context, payload = metadataDict)
                    // channels changed
                    UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
                    // show snack
                    dialogEventDispatcher.showSnack(context.getString(R.string.Updated, label))
                } catch (e: Exception) {
                    // Errors are shown as thrown.
                    dialogEventDispatcher.showError(context, e)
                }
            }
        } catch (e: Exception) {
            throw e
        }
    } finally {
        // The finally block closes loading on every path.
        dialogEventDispatcher.hideLoading()
    }
}
