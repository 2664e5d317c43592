/*
 * Renders the LED settings as up to two rows. The first row edits led_mode, choosing among the
 * enum values that led_mode offers for this channel. The second row, shown only while the stored
 * mode is a flashing one, edits fn_led in seconds with presets of 1, 5 and 15 or a custom entry.
 * Choosing a flashing mode also writes 5 to fn_led in the same save. Each change validates its
 * input, writes into a copy of the channel's raw metadata dict, saves, broadcasts ChannelsChanged
 * and shows a snack. Cancels are ignored and other failures are shown.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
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
import com.melrorio.android.iotconsole.entities.channel.v2.saveMetadata
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile
import com.melrorio.android.iotconsole.extensions.string
import com.melrorio.android.iotconsole.extensions.isBetween
import com.melrorio.android.iotconsole.extensions.toDp
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Prefix icon for the fn_led Custom sheet, kept top level so that the suspend onClickFnLED can
 * pass it.
 */
val modLedModeIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.exclamationmark_arrow_triangle_2_circlepath),
        contentDescription = null,
        modifier = Modifier.size(30.dp)
    )
}

/**
 * The fn_led custom value is typed in seconds and saved without conversion.
 */
val modLedModeUnitSeconds: @Composable () -> Unit = {
    Text(
        text = stringResource(id = R.string.Date_Unit_Seconds),
        fontSize = 16.sp
    )
}

/**
 * Both rows are recomputed from channel on each recomposition. Only the two measured widths are
 * kept as state.
 */
@Composable
fun UbiChannelSettingsItemModLEDMode(
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    textInputSheetProviderState: UbiTextInputSheetProviderState
) {

    // Measured width of the LED mode row's label area. It starts at 0 until the first layout.
    var labelWidth by remember {
        mutableStateOf(0)
    }

    // Measured width of the fn_led row's label area. It is read only by the second row.
    var labelWidthLEDMode by remember {
        mutableStateOf(0)
    }

    // Clicks on both rows launch in this scope, so open dialogs are cancelled when the rows leave
    // composition.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // first with a predicate throws when the feature has no led_mode key, and the catch turns that
    // into null. The option list then becomes empty and the picker shows no choices.
    val metadataKeyLEDMode = try {
        feature.metadataKeys.first { it == UbiChannelMetadataKey.led_mode }
    } catch (exception: Exception) {
        null
    }
    // The enum options come from the key for this channel, and they double as the values that get
    // saved.
    val metadataValueOptionsLEDMode = metadataKeyLEDMode?.enumValueOptions(
        context = context,
        channel = channel
    ) ?: emptyList()

    val labelLEDMode = feature.label(context)
    // Builds the help text from the feature description followed by one "label\ndescription" block
    // for each option that has a description, joined with blank lines. For example, description D
    // with option A (description a) and option B (no description) gives "D\n\nA\na".
    val descriptionLEDMode = run {
        var descriptionLEDMode = mutableListOf<String>()

        // An empty feature description is skipped, so the text can start with the first option
        // block.
        val description = feature.uiDescription(context)
        if (description.isNotEmpty()) {
            descriptionLEDMode.add(description)
        }

        // Options without a description add nothing to the help text.
        metadataValueOptionsLEDMode.forEach { item ->
            if (item.enumValueDescription(context).isNotEmpty()) {
                val str = item.enumValueLabel(context) + "\n" + item.enumValueDescription(context)
                descriptionLEDMode.add(str)

            }
        }

        // An empty result hides the help button below.
        val result = descriptionLEDMode.joinToString(separator = "\n\n")
        result
    }

    // metadataValueLEDMode is null when there is no key, no dict or no entry. It also decides
    // whether the fn_led row is shown.
    val metadataValueLEDMode = metadataKeyLEDMode?.let { channel.metadata.dict?.get(it) }
    // A stored value equal to empty(key) counts as unset, the same rule validateInputLEDMode uses
    // to reject a choice.
    val valueLEDMode = if (metadataValueLEDMode != null && metadataValueLEDMode != UbiChannelMetadataValue.empty(metadataValueLEDMode.key)) {
        metadataValueLEDMode.enumValueLabel(context)
    } else {
        context.getString(R.string.Unset)
    }


    // The whole first row is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clickable {
                // The mode picker needs no text sheet, so only the confirmation state is passed.
                coroutineScope.launch(Dispatchers.IO) {
                    onClickLEDMode(context, labelLEDMode, channel, metadataValueOptionsLEDMode, systemConfirmationsProviderState)
                }
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 0.6 and 0.4 weights share the width left after the spacer and the chevron.
        Row(
            modifier = Modifier
                .weight(weight = 0.6f)
                .onGloballyPositioned { labelWidth = it.size.width },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label may take at most 80% of the measured width. For example, 500 px gives a
            // 400 px limit, converted with toDp.
            Text(
                modifier = Modifier.widthIn(
                    max = toDp((labelWidth * 0.8).toFloat())
                ),
                text = labelLEDMode,
                color = MaterialTheme.colors.secondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                fontSize = 16.sp
            )

            // The help button is shown only when the built help text is non-empty.
            if (descriptionLEDMode.isNotEmpty()) {
                UbiHelpButton(
                    title = labelLEDMode,
                    content = HelpButtonContent.Text(descriptionLEDMode),
                    size = 20.dp
                )
            }

        }

        // A fixed 5 dp gap between the label part and the value part.
        Spacer(modifier = Modifier.width(5.dp))

        // The value part is right-aligned within its 0.4 share.
        Row(
            modifier = Modifier
                .weight(weight = 0.4f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The mode label stays on a single line with an ellipsis.
            Text(
                text = valueLEDMode,
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                fontSize = 16.sp
            )
        }

        // The chevron marks the row as tappable.
        Icon(
            painter = painterResource(id = R.drawable.chevron_forward),
            contentDescription = null,
            tint = MaterialTheme.colors.secondary,
            modifier = Modifier.size(12.dp)
        )
    }

    // The flash interval row is only shown while the LED mode is a flashing one.
    if (metadataValueLEDMode?.isLEDModeFlashing == true) {
        // The fn_led row takes its label from the SyncLED feature, not from the feature passed in.
        val labelFnLED = UbiProductProfile.Feature.SyncLED.label(context = context)
        // Always empty, so the help button below never appears and the Custom sheet message is
        // empty.
        val descriptionFnLED = ""

        // The fn_led key is fixed rather than taken from the feature's keys.
        val metadataKeyFnLED = UbiChannelMetadataKey.fn_led
        // The key is non-null, so the let only reads the dict. A missing dict or entry gives null.
        val metadataValueFnLED = metadataKeyFnLED.let { channel.metadata.dict?.get(it) }
        // Seconds passed on to prefill the Custom sheet.
        val metadataValueFnLEDValue = metadataValueFnLED?.seconds

        // A null value shows Unset. Otherwise the seconds are formatted through a Seconds option,
        // the same as the picker labels.
        val valueFnLED = metadataValueFnLED?.seconds?.let {
            OptionFnLED.Seconds(it).label(context)
        } ?: context.getString(R.string.Unset)

        // All presets pass validateInputFnLED's 1 to 1_000_000 range, and there is no Off entry.
        val optionsFnLED = listOf(
            OptionFnLED.Seconds(1),
            OptionFnLED.Seconds(5),
            OptionFnLED.Seconds(15),
            OptionFnLED.Custom
        )

        // The divider separates the fn_led row from the mode row above.
        Divider()
        // This row uses 12 dp padding, where the mode row uses 10 dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .clickable {
                    // The captured stored seconds are used to prefill the Custom sheet.
                    coroutineScope.launch(Dispatchers.IO) {
                        onClickFnLED(
                            context,
                            labelFnLED,
                            descriptionFnLED,
                            channel,
                            optionsFnLED,
                            metadataValueFnLEDValue,
                            systemConfirmationsProviderState,
                            textInputSheetProviderState
                        )
                    }
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Its width is measured separately from the mode row, into labelWidthLEDMode.
            Row(
                modifier = Modifier
                    .weight(weight = 0.6f)
                    .onGloballyPositioned { labelWidthLEDMode = it.size.width },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The same 80% limit as the mode row, applied to this row's own measured width.
                Text(
                    modifier = Modifier.widthIn(
                        max = toDp((labelWidthLEDMode * 0.8).toFloat())
                    ),
                    text = labelFnLED,
                    color = MaterialTheme.colors.secondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    fontSize = 16.sp
                )

                // Never true here, because descriptionFnLED is a constant empty string.
                if (descriptionFnLED.isNotEmpty()) {
                    UbiHelpButton(
                        title = labelFnLED,
                        content = HelpButtonContent.Text(descriptionFnLED)
                    )
                }

            }

            // A wider 10 dp gap than the mode row's 5 dp.
            Spacer(modifier = Modifier.width(10.dp))

            // The value part is right-aligned in its 0.4 share.
            Row(
                modifier = Modifier
                    .weight(weight = 0.4f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The interval label stays on a single line with an ellipsis.
                Text(
                    text = valueFnLED,
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    fontSize = 16.sp
                )
            }

            // This chevron is 14 dp, larger than the mode row's 12 dp.
            Icon(
                painter = painterResource(id = R.drawable.chevron_forward),
                contentDescription = null,
                tint = MaterialTheme.colors.secondary,
                modifier = Modifier.size(14.dp)
            )
        }
    }

}

/**
 * Shows the enum options for led_mode and saves the one picked. There is no custom entry for the
 * mode.
 */
suspend fun onClickLEDMode(
    context: Context,
    labelLEDMode: String,
    channel: UbiChannel,
    metadataValueOptionsLEDMode: List<UbiChannelMetadataValue>,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
) {
    try {
        // raw is the metadata value itself, so a picked option can be saved without any mapping.
        val options = metadataValueOptionsLEDMode.map { item ->
            UbiSystemConfirmationsProviderState.Option(
                label = item.enumValueLabel(context),
                raw = item
            )
        }
        // The picker is opened with an empty title.
        val result = systemConfirmationsProviderState.open(
            title = "",
            options = options
        )
        // Any result other than Submit counts as a cancel.
        when (result) {
            is UbiSystemConfirmationsProviderState.Result.Submit -> {
                // A raw value that is not a metadata value ends the flow without saving and
                // without a message.
                val metadataValueLEDMode = result.option.raw as? UbiChannelMetadataValue ?: return
                // Validation and the save both happen in updateMetadataValueLEDMode.
                updateMetadataValueLEDMode(context, labelLEDMode, channel, metadataValueLEDMode)
            }
            else -> throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        // Cancels are filtered out; every other error is shown.
        val shouldDisplay = e !is UbiError.UserCancelled
        if (shouldDisplay) { UbiApp.singleton.dialogEventDispatcher.showError(context, e) }
    }
}


/**
 * Shows the fn_led presets and Custom, then saves the chosen seconds.
 */
suspend fun onClickFnLED(
    context: Context,
    labelFnLED: String,
    descriptionFnLED: String,
    channel: UbiChannel,
    optionsFnLED: List<OptionFnLED>,
    metadataValueFnLED: Int?,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    textInputSheetProviderState: UbiTextInputSheetProviderState
) {
    try {
        // Each option keeps itself as raw.
        val options = optionsFnLED.map { item ->
            UbiSystemConfirmationsProviderState.Option(
                label = item.label(context),
                raw = item
            )
        }
        // The picker is opened with an empty title.
        val result = systemConfirmationsProviderState.open(
            title = "",
            options = options
        )
        // Any result other than Submit counts as a cancel.
        when (result) {
            is UbiSystemConfirmationsProviderState.Result.Submit -> {
                // An unexpected raw value ends the flow without saving and without a message.
                val metadataValueOptionsFnLED = result.option.raw as? OptionFnLED ?: return
                // The when covers Seconds and Custom, the two options listed for this row.
                when (metadataValueOptionsFnLED) {
                    is OptionFnLED.Seconds -> {
                        // A preset already holds seconds, so it is saved as is.
                        updateMetadataValueFnLED(context, labelFnLED, channel, metadataValueOptionsFnLED.seconds)
                    }
                    // Custom is matched by equality rather than by type.
                    OptionFnLED.Custom -> {
                        // The field is prefilled with the stored seconds, or left empty when there
                        // are none. No conversion is applied.
                        val initialValue = metadataValueFnLED?.string ?: ""
                        // NumberPassword asks for a digits-only keyboard.
                        val result1 = textInputSheetProviderState.open(
                            title = labelFnLED,
                            message = descriptionFnLED,
                            initValue = initialValue,
                            keyboardType = KeyboardType.NumberPassword,
                            prefixIcon = modLedModeIcon,
                            suffixIcon = modLedModeUnitSeconds
                        )

                        // A dismissed sheet becomes UserCancelled.
                        when (result1) {
                            is UbiTextInputSheetProviderState.Result.Submit -> {
                                // The raw text is passed on, and validateInputFnLED parses it.
                                updateMetadataValueFnLED(context, labelFnLED, channel, result1.result)
                            }
                            else -> throw UbiError.UserCancelled
                        }

                    }
                }
            }
            else -> throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        // Cancels are filtered out; every other error is shown.
        val shouldDisplay = e !is UbiError.UserCancelled
        if (shouldDisplay) { UbiApp.singleton.dialogEventDispatcher.showError(context, e) }
    }
}

/**
 * Only a value equal to empty(key) is rejected. Any other enum value passes as is.
 */
fun validateInputLEDMode(input: UbiChannelMetadataValue): UbiChannelMetadataValue {
    val output = if (input != UbiChannelMetadataValue.empty(input.key)) {
        input
    } else {
        throw UbiError.InvalidInput
    }
    return output
}

/**
 * A String is parsed and an Int is kept; any other type becomes null and is rejected. Every
 * exception inside, including the explicit throw, comes out as UbiError.InvalidInput.
 */
fun validateInputFnLED(input: Any?): Int {
    try {
        val value = when (input) {
            is String -> { input.toIntOrNull() }
            is Int -> { input }
            else -> null
        }

        // For example, "5" gives 5, while "0" and "x" throw InvalidInput.
        if (value == null || !value.isBetween(1, 1_000_000)) {
            throw UbiError.InvalidInput
        } else {
            return value
        }
    } catch (e: Exception) {
        // Replaces whatever was thrown with InvalidInput.
        throw UbiError.InvalidInput
    }
}


/**
 * Saves a new LED mode and, when the mode flashes, resets fn_led in the same save.
 */
suspend fun updateMetadataValueLEDMode(context: Context, labelLEDMode: String, channel: UbiChannel, metadataValue: UbiChannelMetadataValue) {
    val dialogEventDispatcher = UbiApp.singleton.dialogEventDispatcher
    try {
        // Validation runs before loading is shown. The finally block still calls hideLoading when
        // validation fails.
        val validatedMetadataValue = validateInputLEDMode(metadataValue)
        dialogEventDispatcher.showLoading()
        // A fixed 500 ms pause with loading shown, before the save.
        delay(500)
        // The base is the channel's raw dict, not a constrained one. The !! throws when it is
        // null, and the catch shows that error.
        val currentMetadata = channel.metadata.dict!!.toMutableMap()
        // The mode is stored under led_mode whatever key the value itself carries.
        currentMetadata[UbiChannelMetadataKey.led_mode] = validatedMetadataValue

        // Each time a flashing mode is chosen, fn_led is set to 5, which replaces any interval
        // saved earlier. Non-flashing modes leave fn_led as stored.
        if (validatedMetadataValue.isLEDModeFlashing) {
            val metadataValueFnLED = UbiChannelMetadataValue(
                key = UbiChannelMetadataKey.fn_led,
                value = 5
            )

            // fn_led is written in the same map, so the mode and the interval are saved together
            // in one call.
            currentMetadata[UbiChannelMetadataKey.fn_led] = metadataValueFnLED
        }

        // The save comes before the broadcast, so listeners only reload after it succeeds.
        channel.saveMetadata(context, currentMetadata.asJSONObject())
        // Listeners are told the channels changed only after a successful save.
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
        // The message is formatted with the mode label.
        val message = context.getString(R.string.Updated, labelLEDMode)
        dialogEventDispatcher.showSnack(message)
    } catch (e: Exception) {
        // Errors are shown as thrown.
        dialogEventDispatcher.showError(context, e)
    } finally {
        // The finally block closes loading on every path.
        dialogEventDispatcher.hideLoading()
    }
}

/**
 * Saves an fn_led interval in seconds into a copy of the raw metadata.
 */
suspend fun updateMetadataValueFnLED(context: Context, labelFnLED: String, channel: UbiChannel, seconds: Any?) {
    val dialogEventDispatcher = UbiApp.singleton.dialogEventDispatcher
    try {
        // Validation runs before loading is shown.
        val validatedSeconds = validateInputFnLED(seconds)
        dialogEventDispatcher.showLoading()
        // A fixed 500 ms pause with loading shown.
        delay(500)
        // The !! throws when the dict is null, and the catch shows it.
        val currentMetadata = channel.metadata.dict!!.toMutableMap()

        // The new entry is built with the fn_led key it is stored under.
        val metadataValueFnLED = UbiChannelMetadataValue(
            key = UbiChannelMetadataKey.fn_led,
            value = validatedSeconds
        )

        // Only fn_led changes; led_mode stays as stored.
        currentMetadata[UbiChannelMetadataKey.fn_led] = metadataValueFnLED

        // The whole map is sent, so the other keys are saved unchanged.
        channel.saveMetadata(context, currentMetadata.asJSONObject())
        // Listeners are told after a successful save.
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
        // The message is formatted with the fn_led label.
        val message = context.getString(R.string.Updated, labelFnLED)
        dialogEventDispatcher.showSnack(message)
    } catch (e: Exception) {
        // Errors are shown as thrown.
        dialogEventDispatcher.showError(context, e)
    } finally {
        // The finally block closes loading on every path.
        dialogEventDispatcher.hideLoading()
    }
}
