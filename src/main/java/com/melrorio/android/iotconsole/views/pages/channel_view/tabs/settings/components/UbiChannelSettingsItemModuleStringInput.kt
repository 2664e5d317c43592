/*
 * Renders a settings row for an integer metadata value, shown in a format that depends on the
 * feature's atomic unit, and edits it through a text sheet. The composable reads the first key's
 * int and formats it as milliseconds, seconds, minutes or meters, or shows the plain number, or
 * Unset. A tap runs onClickModuleForStringInput on the IO dispatcher, which opens a numeric sheet
 * and parses the text with toInt. updateMetadataValueModuleForStringInput only rejects an empty or
 * missing int, then writes into a copy of the raw dict, saves, broadcasts ChannelsChanged and
 * shows a snack. Cancels are ignored and other failures are shown.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider.UbiTextInputSheetProviderState
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataValue
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.saveMetadata
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile.Feature.AtomicUnit
import com.melrorio.android.iotconsole.extensions.computedLengthLabelByMeters
import com.melrorio.android.iotconsole.extensions.computedTimeLabelByMilliseconds
import com.melrorio.android.iotconsole.extensions.computedTimeLabelByMinutes
import com.melrorio.android.iotconsole.extensions.computedTimeLabelBySeconds
import com.melrorio.android.iotconsole.extensions.string
import com.melrorio.android.iotconsole.extensions.toDp
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Prefix icon for the text sheet, kept top level so that the suspend click handler can pass it.
 */
val moduleStringInputIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.slider_vertical_3),
        contentDescription = null,
        modifier = Modifier.size(30.dp)
    )
}

/**
 * Which metadata entry this row edits depends only on the feature's first metadata key.
 */
@Composable
fun ModuleForStringInput(channel: UbiChannel, feature: UbiProductProfile.Feature, textInputSheetProviderState: UbiTextInputSheetProviderState) {

    // Clicks launch in this scope, so an open sheet flow is cancelled when the row leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val label = feature.label(context = context)
    val description = feature.uiDescription(context = context)
    // Measured width of the label area. It starts at 0 until the first layout.
    var rowWidth by remember { mutableStateOf(0) }
    // firstOrNull gives null for an empty key list without needing a try.
    val metadataKey = feature.metadataKeys.firstOrNull()
    // The value is read through the int accessor. It is null when there is no key, no dict or no
    // entry.
    val metadataValue = metadataKey?.let { channel.metadata.dict?.get(it)?.int }
    // Unknown is used when there is no key. It selects the plain-number label below.
    val atomicUnit = if (metadataKey != null) feature.getAtomicUnitOfKey(metadataKey) else AtomicUnit.Unknown
    // The stored int is formatted by unit: for example, AtomicUnit.Second uses
    // computedTimeLabelBySeconds. Meter converts to Double first, and any other unit shows the
    // bare number.
    val metadataValueLabel = if (metadataValue != null) {
        when (atomicUnit) {
            AtomicUnit.Millisecond -> metadataValue.computedTimeLabelByMilliseconds(context)
            AtomicUnit.Second -> metadataValue.computedTimeLabelBySeconds(context)
            AtomicUnit.Minute -> metadataValue.computedTimeLabelByMinutes(context)
            AtomicUnit.Meter -> metadataValue.toDouble().computedLengthLabelByMeters(context)
            else -> metadataValue.string
        }
    } else context.getString(R.string.Unset)

    // The whole row is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clickable {
                // The captured int prefills the sheet.
                coroutineScope.launch(Dispatchers.IO) {
                    onClickModuleForStringInput(
                        context = context,
                        label = label,
                        metadataValue = metadataValue,
                        metadataKey = metadataKey,
                        channel = channel,
                        description = description,
                        atomicUnit = atomicUnit,
                        textInputSheetProviderState = textInputSheetProviderState,
                    )
                }
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 0.6 and 0.4 weights share the width left after the spacer and the chevron.
        Row(
            modifier = Modifier
                .weight(0.6f)
                .onGloballyPositioned {
                    // Each new width triggers a recomposition that applies the label limit.
                    rowWidth = it.size.width
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label may take at most 80% of the measured width. For example, 500 px gives 400
            // px.
            Text(
                text = label,
                modifier = Modifier.widthIn(
                    max = (rowWidth * 0.8).toFloat().toDp()
                ),
                color = MaterialTheme.colors.secondary,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )

            // The help button is shown only when there is a description.
            if (description.isNotEmpty()) {
                UbiHelpButton(
                    title = label, content = HelpButtonContent.Text(description), size = 20.dp
                )
            }
        }

        // A fixed 5 dp gap between the label part and the value part.
        Spacer(modifier = Modifier.width(5.dp))

        // The value part is right-aligned in its 0.4 share.
        Row(
            modifier = Modifier.weight(0.4f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The formatted value stays on a single line with an ellipsis.
            Text(
                text = metadataValueLabel,
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // The chevron marks the row as tappable.
        Icon(
            painter = painterResource(id = R.drawable.chevron_forward),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = MaterialTheme.colors.secondary
        )
    }
}

/**
 * Opens the text sheet and turns a submitted number into an int metadata value for the update.
 */
suspend fun onClickModuleForStringInput(
    context: Context,
    label: String,
    channel: UbiChannel,
    description: String,
    metadataKey: UbiChannelMetadataKey?,
    metadataValue: Int?,
    atomicUnit: AtomicUnit,
    textInputSheetProviderState: UbiTextInputSheetProviderState
) {
    try {
        // The field is prefilled with the stored int as text, or left empty.
        val initialValue = if (metadataValue != null) metadataValue.string else ""
        // The suffix shows the unit label, built here from atomicUnit.
        val result = textInputSheetProviderState.open(
            title = label,
            message = description,
            initValue = initialValue,
            keyboardType = KeyboardType.NumberPassword,
            prefixIcon = moduleStringInputIcon,
            suffixIcon = {
                Text(text = atomicUnit.label(context = context), fontSize = 16.sp)
            },
        )

        // A dismissed sheet becomes UserCancelled.
        if (result !is UbiTextInputSheetProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }

        // With a null key, the submitted text is dropped without a message.
        if (metadataKey != null) {
            // This local shadows the parameter of the same name. toInt throws
            // NumberFormatException on empty or non-numeric text, and the catch shows it.
            val metadataValue = UbiChannelMetadataValue(metadataKey, result.result.toInt())
            // The key is passed both inside the value and on its own; the update stores under the
            // separate metadataKey.
            updateMetadataValueModuleForStringInput(
                context = context,
                label = label,
                channel = channel,
                metadataKey = metadataKey,
                inputValue = metadataValue,
            )
        }
    } catch (error: Exception) {
        // Cancels are filtered out; every other error is shown.
        if (error !is UbiError.UserCancelled) UbiApp.singleton.dialogEventDispatcher.showError(error = error, context = context)
    }
}

/**
 * Rejects a value equal to empty(key), or one whose int is null. There is no range check, so any
 * int that toInt produced passes.
 */
fun validateInputModuleForStringInput(input: UbiChannelMetadataValue): UbiChannelMetadataValue {
    return if ((input == UbiChannelMetadataValue.empty(input.key)) || (input.int == null)) throw UbiError.InvalidInput
    else input
}

/**
 * Saves a validated int into a copy of the raw metadata.
 */
suspend fun updateMetadataValueModuleForStringInput(
    context: Context,
    label: String,
    channel: UbiChannel,
    metadataKey: UbiChannelMetadataKey?,
    inputValue: UbiChannelMetadataValue
) {


    // The outer try only carries the finally block; the inner catch handles every error.
    try {
        try {
            // A null key skips the save, yet hideLoading still runs in the finally block.
            if (metadataKey != null) {
                // Validation runs before loading is shown.
                val validatedText = validateInputModuleForStringInput(inputValue)
                UbiApp.singleton.dialogEventDispatcher.showLoading()
                //normal loading delay
                delay(500)

                // The base is the raw dict. The !! throws when it is null, and the catch shows
                // that error.
                val newMetadataMap = channel.metadata.dict!!.toMutableMap()
                // The whole map is sent below, so the other keys are saved unchanged.
                newMetadataMap[metadataKey] = validatedText

                // The save comes before the broadcast and the snack.
                channel.saveMetadata(
                    context = context, payload = newMetadataMap.asJSONObject()
                )

                // Listeners are told after a successful save.
                UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)

                // The Updated string is formatted with the feature label.
                UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Updated, label))
            }
        } catch (error: Exception) {
            // Errors are shown as thrown.
            UbiApp.singleton.dialogEventDispatcher.showError(error = error, context = context)
        }
    } finally {
        // The finally block closes loading on every path.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
