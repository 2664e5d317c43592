/*
 * Renders a settings row for a feature whose first metadata key holds a time in minutes, and edits
 * that value. The composable derives the key, unit, label and current value and shows the value as
 * a label, as Off for 0, or as Unset. A tap runs onClick on the IO dispatcher, which offers 1, 5
 * and 10 minutes, Custom, and Off when isAllowedOff is set. updateMetadataValueFrequencyInMinutes
 * validates the value, writes it into the feature's constrained metadata, saves, broadcasts
 * ChannelsChanged and shows a snack. Cancels are ignored and other failures are shown as error
 * dialogs.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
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
import androidx.compose.material.Text
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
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
import com.melrorio.android.iotconsole.extensions.string
import com.melrorio.android.iotconsole.extensions.isBetween
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Prefix icon for the Custom sheet, kept top level so that the suspend onClick can pass it.
 */
val frequencyMinutesIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.exclamationmark_arrow_triangle_2_circlepath),
        contentDescription = null,
        modifier = Modifier.size(30.dp)
    )
}

/**
 * Which metadata entry this row edits depends only on the feature's first metadata key.
 */
@Composable
fun FrequencyInMinutes(
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
    isAllowedOff: Boolean,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    textInputSheetProviderState: UbiTextInputSheetProviderState
) {
    // Clicks launch in this scope, so an open dialog flow is cancelled when the row leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // first() throws on an empty key list, and the catch turns that into null. A null key then
    // leads to Unset here and to no save later.
    val metadataKey: UbiChannelMetadataKey? = try {
        feature.metadataKeys.first()
    } catch (_: Exception) {
        null
    }
    // The unit label is used as the suffix of the Custom sheet. Unknown is the fallback when there
    // is no key.
    val atomicUnit = metadataKey?.let { feature.getAtomicUnitOfKey(it) } ?: UbiProductProfile.Feature.AtomicUnit.Unknown
    val label = feature.label(context)
    // An empty description hides the help button and leaves the sheet message empty.
    val description = feature.uiDescription(context)
    // The value is read through the minutes accessor. It is null when there is no key, no dict or
    // no entry.
    val metadataValue = metadataKey?.let { channel.metadata.dict?.get(it)?.minutes }
    // Off is appended last and only when isAllowedOff is set; selecting it saves 0.
    val options = buildList {
        add(FrequencyInMinutesOption.Minutes(1))
        add(FrequencyInMinutesOption.Minutes(5))
        add(FrequencyInMinutesOption.Minutes(10))
        add(FrequencyInMinutesOption.Custom)
        if (isAllowedOff) {
            add(FrequencyInMinutesOption.Off)
        }
    }
    // A stored 0 is shown as Off whatever isAllowedOff is. Other values are formatted through a
    // Minutes option, and null shows Unset.
    val displayValue = metadataValue?.let { minutes ->
        if (minutes == 0) {
            FrequencyInMinutesOption.Off.label(context)
        } else {
            FrequencyInMinutesOption.Minutes(minutes).label(context)
        }
    } ?: context.getString(R.string.Unset)
    // The whole row is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clickable {
                // Values captured at this recomposition are what the dialogs use for prefill.
                coroutineScope.launch(context = Dispatchers.IO) {
                    // Named arguments choose the minutes overload among the same-named onClick
                    // functions in this package.
                    onClick(
                        context = context,
                        isAllowedOff = isAllowedOff,
                        label = label,
                        channel = channel,
                        feature = feature,
                        description = description,
                        metadataValue = metadataValue,
                        metadataKey = metadataKey,
                        options = options,
                        atomicUnit = atomicUnit,
                        systemConfirmationsProviderState = systemConfirmationsProviderState,
                        textInputSheetProviderState = textInputSheetProviderState
                    )
                }
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Label, help button, spacer and value share this weighted row, and the chevron follows
        // outside it.
        Row(
            modifier = Modifier.weight(1.0f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 on the label pushes the value to the right edge.
            Text(
                modifier = Modifier.weight(1f),
                text = label,
                color = MaterialTheme.colors.secondary,
                fontSize = 16.sp,
                textAlign = TextAlign.Start
            )
            // The help button appears only when there is a description.
            if (description.isNotEmpty()) {
                UbiHelpButton(
                    title = label,
                    content = HelpButtonContent.Text(description),
                    size = 20.dp
                )
            }
            // Keeps at least 20 dp between the label side and the value.
            Spacer(modifier = Modifier.width(20.dp))
            // The value stays on a single line and is cut with an ellipsis.
            Text(
                text = displayValue,
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The chevron is outside the weighted row, so its 12 dp are always reserved.
        Icon(
            painter = painterResource(R.drawable.chevron_forward),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = MaterialTheme.colors.secondary
        )
    }
}

// methods

suspend fun onClick(
    context: Context,
    isAllowedOff: Boolean,
    label: String,
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
    description: String,
    metadataValue: Int?,
    metadataKey: UbiChannelMetadataKey?,
    options: List<FrequencyInMinutesOption>,
    atomicUnit: UbiProductProfile.Feature.AtomicUnit,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    textInputSheetProviderState: UbiTextInputSheetProviderState
) {
    // One try covers both dialogs and the update, so every cancel or failure ends in the catch
    // below.
    try {
        // The picker is opened with an empty title; each option keeps itself as raw.
        val result = systemConfirmationsProviderState.open(
            title = "",
            options = options.map {
                UbiSystemConfirmationsProviderState.Option(
                    label = it.label(context),
                    raw = it
                )
            }
        )
        // Any result other than Submit counts as a cancel.
        if (result !is UbiSystemConfirmationsProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }
        // If raw is not a minutes option, the ?: return leaves the function without saving and
        // without a message.
        when (val option = result.option.raw as? FrequencyInMinutesOption ?: return) {
            is FrequencyInMinutesOption.Custom -> {
                // This result shadows the picker result above; from here on, only the sheet result
                // is used.
                val result: UbiTextInputSheetProviderState.Result = textInputSheetProviderState.open(
                    title = label,
                    message = description,
                    initValue = metadataValue?.let { if (it == 0) "" else it.string } ?: "",
                    keyboardType = KeyboardType.NumberPassword,
                    prefixIcon = frequencyMinutesIcon,
                    suffixIcon = {
                        Text(
                            text = atomicUnit.label(context),
                            fontSize = 16.sp
                        )
                    }
                )
                // A dismissed sheet is treated like a dismissed picker.
                if (result !is UbiTextInputSheetProviderState.Result.Submit) {
                    throw UbiError.UserCancelled
                }
                // The text is passed unparsed. The validator parses it, so non-numeric text
                // becomes InvalidInput.
                updateMetadataValueFrequencyInMinutes(
                    context = context,
                    isAllowedOff = isAllowedOff,
                    label = label,
                    channel = channel,
                    feature = feature,
                    metadataKey = metadataKey,
                    minutes = result.result
                )
            }
            is FrequencyInMinutesOption.Minutes -> {
                // Fixed options pass their minutes as Int, and those still go through the same
                // validation.
                updateMetadataValueFrequencyInMinutes(
                    context = context,
                    isAllowedOff = isAllowedOff,
                    label = label,
                    channel = channel,
                    feature = feature,
                    metadataKey = metadataKey,
                    minutes = option.minutes
                )
            }
            is FrequencyInMinutesOption.Off -> {
                // Off saves 0, which validation accepts only when isAllowedOff is true.
                updateMetadataValueFrequencyInMinutes(
                    context = context,
                    isAllowedOff = isAllowedOff,
                    label = label,
                    channel = channel,
                    feature = feature,
                    metadataKey = metadataKey,
                    minutes = 0
                )
            }
        }
    } catch (error: Exception) {
        // Cancels end quietly.
        if (error is UbiError.UserCancelled) {
            return
        }
        // Everything else, including InvalidInput, is shown to the user.
        UbiApp.singleton.dialogEventDispatcher.showError(context, error)
    }
}

/**
 * minutes is Any? because it receives either raw sheet text or an Int.
 */
suspend fun updateMetadataValueFrequencyInMinutes(
    context: Context,
    isAllowedOff: Boolean,
    label: String,
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
    metadataKey: UbiChannelMetadataKey?,
    minutes: Any?
) {
    try {
        // A null key returns at once, but the finally block still calls hideLoading.
        metadataKey ?: return
        // Validation runs before loading is shown, so invalid input goes straight to the error
        // dialog.
        val validMinutesValue = validateInputFrequencyInMinutes(
            isAllowedOff = isAllowedOff,
            input = minutes
        )
        UbiApp.singleton.dialogEventDispatcher.showLoading()
        // A fixed 500 ms pause with loading shown, before the save.
        delay(500)
        // The base is the feature's constrained metadata, copied to a mutable map. The !! throws
        // when its dict is null, and the catch shows that error.
        channel.computeConstrainedMetadata(
            context = context,
            featureFixed = feature
        ).dict!!.toMutableMap().also { dict ->
            dict[metadataKey] = UbiChannelMetadataValue(
                key = metadataKey,
                value = validMinutesValue
            )
            // The save happens inside also, after the key has been replaced, so the rest of the
            // map is sent unchanged.
            channel.saveMetadata(
                context = context,
                payload = dict.asJSONObject()
            )
        }
        // The broadcast is reached only after a successful save, so listeners reload data that
        // includes the new value.
        UbiEventSystem.singleton.sendGeneric(
            UbiGenericEvent.ChannelsChanged
        )
        // The Updated string is formatted with the feature label.
        UbiApp.singleton.dialogEventDispatcher.showSnack(
            message = context.getString(R.string.Updated, label)
        )
    } catch (error: Exception) {
        // Errors are shown as thrown.
        UbiApp.singleton.dialogEventDispatcher.showError(
            context = context,
            error = error
        )
    } finally {
        // The finally block closes loading on every path.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

/**
 * input may be a String (parsed), an Int or null. Any other type fails the cast. 0 passes only
 * with isAllowedOff; every other value must pass isBetween(1, 1000000).
 */
fun validateInputFrequencyInMinutes(
    isAllowedOff: Boolean,
    input: Any?
): Int {
    // Non-numeric text parses to null, which fails both checks below.
    val int = when (input) {
        is String -> input.toIntOrNull()
        else -> input as Int?
    }
    // For example, "0" with isAllowedOff true returns 0, and with isAllowedOff false it falls
    // through to the range check and fails.
    if (isAllowedOff && int != null && int == 0) {
        return int
    }
    // For example, "10" returns 10.
    if (int != null && int.isBetween(1, 1000000)) {
        return int
    } else {
        // Null, 0 without isAllowedOff, and out-of-range values all end here.
        throw UbiError.InvalidInput
    }
}
