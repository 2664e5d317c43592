/*
 * Renders a settings row for any feature whose first metadata key holds a time in milliseconds,
 * and edits that value. The composable derives the key, unit, label and current value and shows
 * the value as a label, as Off for 0, or as Unset. A tap runs onClick on the IO dispatcher, which
 * offers 100, 500 and 1000 ms, Custom, and Off when isAllowedOff is set.
 * updateMetadataValueFrequencyInMilliseconds validates the value with
 * validateInputFrequencyInMilliseconds, writes it into the channel's constrained metadata for the
 * feature, saves, broadcasts ChannelsChanged and shows a snack. A dismissed dialog surfaces as
 * UserCancelled and is ignored; other errors are shown.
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
 * Prefix icon for the Custom text sheet, kept top level so that the suspend onClick can pass it
 * on.
 */
val frequencyMillisecondsIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.exclamationmark_arrow_triangle_2_circlepath),
        contentDescription = null,
        modifier = Modifier.size(30.dp)
    )
}

/**
 * This row can serve any feature. Which metadata entry it edits depends only on
 * feature.metadataKeys.first().
 */
@Composable
fun FrequencyInMilliseconds(
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
    isAllowedOff: Boolean,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    textInputSheetProviderState: UbiTextInputSheetProviderState,
) {

    // Env
    val context = LocalContext.current
    // Clicks launch in this scope, so an open dialog flow is cancelled when the row leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()

    // Off is offered only when isAllowedOff is true, and selecting it saves 0. The same flag also
    // controls whether validation accepts 0.
    val frequencyOptions = when (isAllowedOff) {
        true -> listOf(
            FrequencyInMillisecondsOption.Milliseconds(100),
            FrequencyInMillisecondsOption.Milliseconds(500),
            FrequencyInMillisecondsOption.Milliseconds(1000),
            FrequencyInMillisecondsOption.Custom,
            FrequencyInMillisecondsOption.Off,
        )
        else -> listOf(
            FrequencyInMillisecondsOption.Milliseconds(100),
            FrequencyInMillisecondsOption.Milliseconds(500),
            FrequencyInMillisecondsOption.Milliseconds(1000),
            FrequencyInMillisecondsOption.Custom,
        )
    }

    // Data
    val metadataKey = try { feature.metadataKeys.first() }
        catch (e: Exception) { null }
    // metadataKey is null when metadataKeys is empty, because first() throws and the catch returns
    // null. The atomic unit then falls back to Unknown, and its label becomes the text-sheet
    // suffix.
    val atomicUnit = metadataKey?.let { feature.getAtomicUnitOfKey(it)
    } ?: UbiProductProfile.Feature.AtomicUnit.Unknown

    // Derived Data
    val label = feature.label(context)
    // An empty description hides the help button and leaves the Custom sheet message empty.
    val description = feature.uiDescription(context)
    // metadataValue is null when there is no key, no dict or no entry, and the row then shows
    // Unset.
    val metadataValue = metadataKey?.let { channel.metadata.dict?.get(it)?.milliseconds }
    // A stored 0 is shown as Off even when isAllowedOff is false. Any other number is formatted
    // through a Milliseconds option, the same way the picker labels are.
    val metadataValueLabel = metadataValue?.let {
        when (it) {
            // 0 is the stored form of Off, written by the Off branch of onClick.
            0 -> FrequencyInMillisecondsOption.Off.label(context)
            else -> FrequencyInMillisecondsOption.Milliseconds(it).label(context)
        }
    } ?: context.getString(R.string.Unset)

    // Draw
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clickable {
                // The values captured at this recomposition, including metadataValue, are what the
                // dialogs use.
                coroutineScope.launch(Dispatchers.IO) {
                    // Named arguments choose the milliseconds overload of onClick among the
                    // same-named functions in this package.
                    onClick(
                        context = context,
                        isAllowedOff = isAllowedOff,
                        label = label,
                        channel = channel,
                        feature = feature,
                        description = description,
                        metadataValue = metadataValue,
                        metadataKey = metadataKey,
                        atomicUnit = atomicUnit,
                        options = frequencyOptions,
                        systemConfirmationsProviderState = systemConfirmationsProviderState,
                        textInputSheetProviderState = textInputSheetProviderState,
                    )
                }
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Label, help button, spacer and value share one weighted row, followed by the chevron.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label takes weight 1 inside the inner row, which pushes the value text to the
            // right edge.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colors.secondary,
                fontSize = 16.sp,
                textAlign = TextAlign.Start,
            )
            // The help button is shown only when the feature has a description.
            if (description.isNotEmpty()) {
                UbiHelpButton(
                    content = HelpButtonContent.Text(description),
                    title = label,
                    size = 20.dp,
                )
            }
            // Keeps at least 20 dp between the label side and the value.
            Spacer(modifier = Modifier.width(20.dp))
            // The value is kept to a single line and cut with an ellipsis.
            Text(
                text = metadataValueLabel,
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The chevron sits outside the weighted inner row, so its width is always reserved.
        Icon(
            painter = painterResource(id = R.drawable.chevron_forward),
            modifier = Modifier.size(12.dp),
            contentDescription = null,
            tint = MaterialTheme.colors.secondary
        )
    }

}

/**
 * metadataKey may be null. In that case, a chosen value reaches the update function but no save
 * happens there.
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
    atomicUnit: UbiProductProfile.Feature.AtomicUnit,
    options: List<FrequencyInMillisecondsOption>,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    textInputSheetProviderState: UbiTextInputSheetProviderState,
) {
    try {
        // The run block yields the raw option of a submitted picker or throws UserCancelled. The
        // cast that follows makes the function return silently when raw is not a milliseconds
        // option.
        val selection = run {
            // Each option keeps itself as raw, so the picked entry can be matched back to its
            // type.
            val systemOptions = options.map {
                UbiSystemConfirmationsProviderState.Option(
                    label = it.label(context),
                    raw = it,
                )
            }
            // Any result other than Submit counts as a cancel.
            when (val result = systemConfirmationsProviderState.open("", systemOptions)) {
                is UbiSystemConfirmationsProviderState.Result.Submit -> result.option.raw
                else -> throw UbiError.UserCancelled
            }
        } as? FrequencyInMillisecondsOption ?: return
        // Each of the three branches ends in the same update function; they differ only in where
        // the milliseconds come from.
        when (selection) {
            is FrequencyInMillisecondsOption.Custom -> {
                // A stored 0 (Off) prefills an empty field rather than "0". A null value also
                // prefills empty.
                val currentDelayStr = metadataValue?.let { if(it == 0) null else it.string } ?: ""
                // The suffix shows the feature's unit label, built here because it depends on
                // atomicUnit.
                val result = textInputSheetProviderState.open(
                    title = label,
                    message = description,
                    initValue = currentDelayStr,
                    keyboardType = KeyboardType.NumberPassword,
                    prefixIcon = frequencyMillisecondsIcon,
                    suffixIcon = { Text(atomicUnit.label(context), fontSize = 16.sp) }
                )
                // The text is passed on unparsed. validateInputFrequencyInMilliseconds does the
                // parsing, so non-numeric text ends up as InvalidInput rather than a parse
                // exception.
                when (result) {
                    is UbiTextInputSheetProviderState.Result.Submit -> updateMetadataValueFrequencyInMilliseconds(
                        context = context,
                        isAllowedOff = isAllowedOff,
                        label = label,
                        channel = channel,
                        feature = feature,
                        metadataKey = metadataKey,
                        milliseconds = result.result,
                    )
                    else -> throw UbiError.UserCancelled
                }
            }
            is FrequencyInMillisecondsOption.Milliseconds -> updateMetadataValueFrequencyInMilliseconds(
                context = context,
                isAllowedOff = isAllowedOff,
                label = label,
                channel = channel,
                feature = feature,
                metadataKey = metadataKey,
                milliseconds = selection.milliseconds,
            )
            is FrequencyInMillisecondsOption.Off -> updateMetadataValueFrequencyInMilliseconds(
                context = context,
                isAllowedOff = isAllowedOff,
                label = label,
                channel = channel,
                feature = feature,
                metadataKey = metadataKey,
                milliseconds = 0,
            )
        }
    } catch (e: Exception) {
        // Cancels are ignored. Everything else, including InvalidInput from validation, is shown
        // as an error.
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}

/**
 * input may be a String (parsed, so non-numeric text becomes null), an Int, or null. Any other
 * type fails the cast with ClassCastException. 0 is accepted only when isAllowedOff is true; every
 * other value must pass isBetween(1, 1_000_000).
 */
fun validateInputFrequencyInMilliseconds(isAllowedOff: Boolean, input: Any?): Int {
    val frequency = when (input) {
        is String -> input.toIntOrNull()
        is Int -> input
        else -> input as Int?
    }
    // This branch is taken only when frequency is exactly 0, so the ?: throw on the next line
    // never fires. For example, "0" with isAllowedOff false falls to the range check and throws
    // InvalidInput.
    return when (isAllowedOff && frequency == 0) {
        true -> frequency ?: throw UbiError.InvalidInput
        else -> when {
            // For example, "250" gives 250, while "" (parsed to null) and 0 without isAllowedOff
            // throw InvalidInput.
            frequency?.isBetween(1, 1_000_000) == true -> return frequency
            else -> throw UbiError.InvalidInput
        }
    }
}

/**
 * milliseconds is typed as Any because it receives either the raw sheet text or an Int from a
 * fixed option.
 */
suspend fun updateMetadataValueFrequencyInMilliseconds(
    context: Context,
    isAllowedOff: Boolean,
    label: String,
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
    metadataKey: UbiChannelMetadataKey?,
    milliseconds: Any,
) {
    // The finally block hides loading on every path, including when the key is null and nothing
    // was shown.
    try {
        // With a null metadataKey the whole body is skipped. There is no save, no snack and no
        // error.
        metadataKey?.let {
            // Validate Input
            val delay = validateInputFrequencyInMilliseconds(isAllowedOff, milliseconds)
            // Show Loading
            UbiApp.singleton.dialogEventDispatcher.showLoading()
            // A fixed 500 ms pause with loading shown, before the save.
            delay(500)
            // Morph Config
            val currentMetadata = channel.computeConstrainedMetadata(context, feature).dict!!
            // A mutable copy, so only the edited key changes in what is sent.
            val changes = currentMetadata.toMutableMap()
            // The new entry is built with the same key it is stored under.
            changes[it] = UbiChannelMetadataValue(it, delay)
            // Push Change
            channel.saveMetadata(context, changes.asJSONObject())
            // Broadcast and Confirm
            UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
            // Saving comes before this message, so a failed save goes to the catch and no snack is
            // shown.
            val feedbackMessage = context.getString(R.string.Updated, label)
            UbiApp.singleton.dialogEventDispatcher.showSnack(feedbackMessage)
        }
    } catch (e: Exception) {
        // Errors are shown as thrown, including InvalidInput and ClassCastException from
        // validation.
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    } finally {
        // The finally block closes the loading indicator whether or not the save succeeded.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
