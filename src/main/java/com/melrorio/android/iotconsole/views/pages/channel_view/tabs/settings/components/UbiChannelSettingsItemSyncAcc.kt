/*
 * Renders the thres_acc_min setting as one row with named presets and edits it. The composable
 * reads the stored value and shows a preset label when getSyncAccOption matches it, otherwise the
 * raw number, or Unset. A tap runs onClickSyncAcc on the IO dispatcher with isAllowedOff fixed to
 * true. The presets and a Custom entry lead to updateMetadataValueSyncAcc, which validates through
 * validateInputSyncAcc and, in the same save, sets fn_acc_act, fn_acc_tap1 and fn_acc_tap2 to 1 or
 * 0 depending on isThresAccMinEnabled. Cancels are ignored and other failures are shown.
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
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
 * Prefix icon for the Custom sheet, kept top level so that the suspend click handler can pass it.
 */
val syncAccIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.sensor_tag_radiowaves_forward),
        contentDescription = null,
        modifier = Modifier.size(30.dp)
    )
}

/**
 * Unlike the generic rows, this one is tied to the SyncAcc feature and to the thres_acc_min key.
 */
@Composable
fun UbiChannelSettingsItemSyncAcc(
    channel: UbiChannel,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    textInputSheetProviderState: UbiTextInputSheetProviderState
) {
    // Clicks launch in this scope, so an open dialog flow is cancelled when the row leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()

    val context = LocalContext.current

    // The label always comes from the SyncAcc feature.
    val label = UbiProductProfile.Feature.SyncAcc.label(context)

    // The key is fixed, so the row never lacks a key.
    val metadataKey = UbiChannelMetadataKey.thres_acc_min

    // The seconds accessor is read twice. The result is null when the dict is null or has no
    // entry.
    val metadataValue = if (channel.metadata.dict?.get(metadataKey)?.seconds == null) null else channel.metadata.dict[metadataKey]?.seconds

    // Order of choice: the matching preset's label, then the bare number when no preset matches,
    // then Unset when there is no value.
    val metadataLabel =
        if (metadataValue != null) SyncAccOption.getSyncAccOption(metadataValue)?.label(context) ?: metadataValue.string else context.getString(R.string.Unset)

    // The list order is the order shown in the picker, with Custom last.
    val options = listOf(SyncAccOption.VeryHigh, SyncAccOption.High, SyncAccOption.Normal, SyncAccOption.Low, SyncAccOption.Off, SyncAccOption.Custom)

    // Measured width of the label area. It starts at 0 until the first layout.
    var rowWidth by remember { mutableStateOf(0) }

    // The whole row is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clickable {
                // isAllowedOff is passed as true, so validation always accepts 0 from this row.
                // The description is read from resources at click time.
                coroutineScope.launch(Dispatchers.IO) {
                    onClickSyncAcc(
                        context = context,
                        isAllowedOff = true,
                        label = label,
                        channel = channel,
                        description = context.getString(R.string.Feature_sync_acc_Description),
                        metadataValue = metadataValue,
                        metadataKey = metadataKey,
                        options = options,
                        systemConfirmationsProviderState = systemConfirmationsProviderState,
                        textInputSheetProviderState = textInputSheetProviderState
                    )
                }
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 0.6 and 0.4 weights share the width left after the spacer and the chevron.
        Row(
            modifier = Modifier
                .weight(0.6f)
                .onGloballyPositioned { layoutCoordinates ->
                    rowWidth = layoutCoordinates.size.width
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label may take at most 80% of the measured width. For example, 500 px gives 400
            // px.
            Text(
                text = label,
                modifier = Modifier.widthIn(max = (rowWidth * 0.8).toFloat().toDp()),
                color = MaterialTheme.colors.secondary,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )

            // Always shown. The help text is a fixed string resource, so there is no emptiness
            // check.
            UbiHelpButton(
                title = label,
                content = HelpButtonContent.Text(stringResource(R.string.Feature_sync_acc_Description)),
                size = 20.dp
            )
        }

        // A fixed 5 dp gap between the label part and the value part.
        Spacer(modifier = Modifier.width(5.dp))

        // The value part is right-aligned in its 0.4 share.
        Row(
            modifier = Modifier.weight(0.4f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The value stays on a single line with an ellipsis.
            Text(
                text = metadataLabel,
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // The chevron marks the row as tappable.
        Icon(
            modifier = Modifier.size(12.dp),
            painter = painterResource(R.drawable.chevron_forward),
            contentDescription = null,
            tint = MaterialTheme.colors.secondary
        )
    }
}

/**
 * SyncAcc metadata has additional fn_acc_act settings which
 * follow whether the thres_acc_min value is enabled
 */

suspend fun onClickSyncAcc(
    context: Context,
    isAllowedOff: Boolean,
    label: String,
    channel: UbiChannel,
    description: String,
    metadataValue: Int?,
    metadataKey: UbiChannelMetadataKey,
    options: List<SyncAccOption>,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    textInputSheetProviderState: UbiTextInputSheetProviderState
) {
    // One try covers both dialogs and the update, so every cancel or failure ends in the catch
    // below.
    try {
        /**
         * Get the threshold from the user
         */

        val option = systemConfirmationsProviderState.open(
            title = "",
            options = options.map {
                // Each option keeps itself as raw, so the picked preset can be read back.
                UbiSystemConfirmationsProviderState.Option(
                    label = it.label(context),
                    raw = it
                )
            }
        )
        // Casts the result or throws UserCancelled. After this line the result is known to be
        // Submit, so option.option can be read.
        option as? UbiSystemConfirmationsProviderState.Result.Submit ?: throw UbiError.UserCancelled

        // A raw value that is not a SyncAccOption matches no branch, and the flow ends without
        // saving.
        when (val raw = option.option.raw) {
            is SyncAccOption -> {
                // Custom asks for free text; every other option saves its own value through the
                // same update.
                when (raw) {
                    SyncAccOption.Custom -> {
                        // No suffixIcon is passed here, unlike the other rows' sheets.
                        val textInputResult = textInputSheetProviderState.open(
                            title = label,
                            message = description,
                            initValue = if (metadataValue == null || metadataValue == 0) "" else metadataValue.string,
                            keyboardType = KeyboardType.NumberPassword,
                            prefixIcon = syncAccIcon
                        )

                        // A dismissed sheet becomes UserCancelled.
                        textInputResult as? UbiTextInputSheetProviderState.Result.Submit ?: throw UbiError.UserCancelled

                        // The raw text is passed on, and validateInputSyncAcc parses it.
                        updateMetadataValueSyncAcc(
                            context = context,
                            isAllowedOff = isAllowedOff,
                            label = label,
                            channel = channel,
                            metadataKey = metadataKey,
                            seconds = textInputResult.result
                        )
                    }
                    else -> updateMetadataValueSyncAcc(
                        context = context,
                        isAllowedOff = isAllowedOff,
                        label = label,
                        channel = channel,
                        metadataKey = metadataKey,
                        seconds = raw.value
                    )
                }
            }
        }
    } catch (e: Exception) {
        // Cancels are filtered out; every other error is shown.
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}

/**
 * seconds is Any because it receives either raw sheet text or a preset's value.
 */
suspend fun updateMetadataValueSyncAcc(
    context: Context,
    isAllowedOff: Boolean,
    label: String,
    channel: UbiChannel,
    metadataKey: UbiChannelMetadataKey?,
    seconds: Any
) {
    // The finally block hides loading on every path, including the early return on a null key.
    try {

        // The key can only be null through this signature; the row always passes thres_acc_min.
        metadataKey ?: return

        // Validation returns a complete metadata value rather than an Int, and runs before loading
        // is shown.
        val input = validateInputSyncAcc(
            isAllowedOff = isAllowedOff,
            input = seconds
        )

        /**
         * Update the metadata now!
         */

        UbiApp.singleton.dialogEventDispatcher.showLoading()

        // A fixed 500 ms pause with loading shown.
        delay(500)

        // The base is the raw dict. The !! throws when it is null, and the catch shows that error.
        val dict = channel.metadata.dict!!.toMutableMap()

        // The validated value is stored under metadataKey.
        dict[metadataKey] = input

        /**
         * if the threshold is enabled, set the fn_acc_act to 1, otherwise to 0
         */

        if (input.isThresAccMinEnabled) {
            // fn_acc_tap1 and fn_acc_tap2 are given the same value as fn_acc_act in both branches,
            // so all three are saved as 1 together or as 0 together.
            dict[UbiChannelMetadataKey.fn_acc_act] = UbiChannelMetadataValue(key = UbiChannelMetadataKey.fn_acc_act, value = 1)
            dict[UbiChannelMetadataKey.fn_acc_tap1] = UbiChannelMetadataValue(key = UbiChannelMetadataKey.fn_acc_act, value = 1)
            dict[UbiChannelMetadataKey.fn_acc_tap2] = UbiChannelMetadataValue(key = UbiChannelMetadataKey.fn_acc_act, value = 1)
        } else {
            // A disabled threshold, for example Off saved as 0, writes 0 to all three entries.
            dict[UbiChannelMetadataKey.fn_acc_act] = UbiChannelMetadataValue(key = UbiChannelMetadataKey.fn_acc_act, value = 0)
            dict[UbiChannelMetadataKey.fn_acc_tap1] = UbiChannelMetadataValue(key = UbiChannelMetadataKey.fn_acc_act, value = 0)
            dict[UbiChannelMetadataKey.fn_acc_tap2] = UbiChannelMetadataValue(key = UbiChannelMetadataKey.fn_acc_act, value = 0)
        }

        /**
         * Save the new metadata
         */

        channel.saveMetadata(context = context, payload = dict.asJSONObject())

        // Listeners are told after a successful save.
        UbiEventSystem.singleton.sendGeneric(event = UbiGenericEvent.ChannelsChanged)

        // The message is formatted with the feature label.
        val message = context.getString(R.string.Updated, label)

        // Shows the confirmation built on the line above.
        UbiApp.singleton.dialogEventDispatcher.showSnack(message = message)
    } catch (e: Exception) {
        // Errors are shown as thrown, including InvalidInput and cast failures from validation.
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    } finally {
        // The finally block closes loading on every path.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

/**
 * Only a String or an Int is expected. A String is parsed, and text that is not a number becomes
 * null and then InvalidInput; any other type fails the cast. 0 passes only when isAllowedOff is
 * true, and every other value must pass value.isBetween(5, 255). For example "60" gives 60, while
 * "3" and "abc" throw InvalidInput.
 */
fun validateInputSyncAcc(
    isAllowedOff: Boolean,
    input: Any?
): UbiChannelMetadataValue {
    // A non-String input is cast to Int?, so null passes the cast and is rejected by the range
    // check below.
    val sanitizedInputValue = if (input is String) input.toIntOrNull() else input as Int?

    if (isAllowedOff && sanitizedInputValue != null) {
        // The early return lets 0 skip the isBetween(5, 255) check, which it would otherwise fail.
        if (sanitizedInputValue == 0) {
            return UbiChannelMetadataValue(
                key = UbiChannelMetadataKey.thres_acc_min,
                value = sanitizedInputValue
            )
        }
    }

    // Null and every number outside the range end in InvalidInput.
    val value = if (sanitizedInputValue == null || !sanitizedInputValue.isBetween(5, 255)) {
        throw UbiError.InvalidInput
    } else {
        sanitizedInputValue
    }

    // The result always carries the thres_acc_min key, whatever key the caller stores it under.
    return UbiChannelMetadataValue(
        key = UbiChannelMetadataKey.thres_acc_min,
        value = value
    )
}
