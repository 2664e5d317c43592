/*
 * Shows the fn_dp value of a channel as one settings row and lets the user change it. The
 * composable reads the stored seconds from channel.metadata.dict and shows either its label or
 * Unset, or it shows the platform-only row when the feature is limited to the platform. A tap runs
 * onClick on the IO dispatcher. onClick offers three fixed second values plus Custom, and Custom
 * opens a text sheet where the value is typed in minutes. Every chosen value goes through
 * updateMetadataValueFnDp, which validates it with validateInput, writes it into a copy of the
 * metadata map, saves it, broadcasts ChannelsChanged and shows a snack. A dismissed dialog becomes
 * UbiError.UserCancelled and is ignored; every other failure is shown as an error dialog.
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
import com.melrorio.android.iotconsole.entities.channel.v2.isFeaturePlatformOnly
import com.melrorio.android.iotconsole.entities.channel.v2.saveMetadata
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile
import com.melrorio.android.iotconsole.extensions.minutesToSeconds
import com.melrorio.android.iotconsole.extensions.secondsToMinutes
import com.melrorio.android.iotconsole.extensions.string
import com.melrorio.android.iotconsole.extensions.isBetween
import com.melrorio.android.iotconsole.extensions.toDp
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Prefix icon for the Custom text sheet. It is kept as a top-level composable lambda so that
 * onClick, which is a plain suspend function, can hand it to textInputSheetProviderState.open.
 */
val fnDpIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.exclamationmark_arrow_triangle_2_circlepath),
        contentDescription = null,
        modifier = Modifier.size(30.dp)
    )
}

/**
 * Suffix for the Custom text sheet. The typed value is in minutes and is converted with
 * minutesToSeconds before it is saved as seconds.
 */
val fnDpUnitMinutes: @Composable () -> Unit = {
    Text(
        text = stringResource(id = R.string.Date_Unit_Minutes),
        fontSize = 16.sp
    )
}

/**
 * Every value shown is recomputed from channel on each recomposition. The row holds no state of
 * its own except the measured label width.
 */
@Composable
fun UbiChannelSettingsItemFnDp (
    channel: UbiChannel,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    textInputSheetProviderState: UbiTextInputSheetProviderState,
) {
    // SETUP
    val context = LocalContext.current
    // Clicks launch in this scope, so a dialog flow that is still running is cancelled when the
    // row leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // fnDp is null when the metadata dict is null or has no fn_dp entry. In that case the row
    // shows Unset and the Custom sheet opens empty.
    val fnDp = channel.metadata.dict?.get(UbiChannelMetadataKey.fn_dp)?.seconds
    // The list order is the order shown in the picker. The three fixed values, 300, 900 and 1800,
    // all lie inside validateInput's 60 to 1000000 range, so picking one cannot fail validation.
    val options = listOf(
        UbiChannelSettingsItemFnDpOption.Seconds(300),
        UbiChannelSettingsItemFnDpOption.Seconds(900),
        UbiChannelSettingsItemFnDpOption.Seconds(1800),
        UbiChannelSettingsItemFnDpOption.Custom,
    )
    // VALUES
    val labelValue = UbiProductProfile.Feature.ExFnDp.label(context)
    // An empty description hides the help button below and leaves the Custom sheet message empty.
    val uiDescriptionValue = UbiProductProfile.Feature.ExFnDp.uiDescription(context)
    // The current value is labelled through the Seconds option, so it is formatted the same way as
    // the picker entries.
    val fnDpValue = fnDp?.let { UbiChannelSettingsItemFnDpOption.Seconds(it).label(context) } ?: context.getString(R.string.Unset)
    // Measured pixel width of the left part of the row. It starts at 0, so on the first frame the
    // label's max width is 0 until onGloballyPositioned reports a size and triggers a
    // recomposition.
    var textWidth by remember { mutableStateOf(0) }

    // RENDER
    if (isFeaturePlatformOnly(context, channel, UbiProductProfile.Feature.ExFnDp)) {
        UbiChannelSettingsItemPlatformOnly(UbiProductProfile.Feature.ExFnDp)
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp)
                .clickable {
                    // The confirmation and text sheets are awaited inside this coroutine rather
                    // than on the click callback.
                    coroutineScope.launch(Dispatchers.IO) {
                        // fnDp is the value captured at the last recomposition. The Custom sheet
                        // is prefilled from it, not from a fresh read.
                        onClick(
                            context,
                            labelValue,
                            channel,
                            uiDescriptionValue,
                            fnDp,
                            options,
                            systemConfirmationsProviderState,
                            textInputSheetProviderState
                        )
                    }
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 0.6 and 0.4 weights share the width left after the spacer and the chevron
            // between the label part and the value part.
            Row(
                modifier = Modifier
                    .weight(0.6f)
                    .onGloballyPositioned {
                        // Writing this state causes a recomposition, which then applies the new
                        // max width to the label.
                        textWidth = it.size.width
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label may take at most 80% of the measured width. For example, 500 px gives
                // a 400 px limit, which toDp converts to dp. The rest is left for the help button.
                Text(
                    text = labelValue,
                    modifier = Modifier.widthIn(max = toDp((textWidth * 0.8).toFloat())),
                    color = MaterialTheme.colors.secondary,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 3
                )
                // The help button only appears when the feature has a description to show.
                if (uiDescriptionValue.isNotEmpty()) {
                    UbiHelpButton(
                        title = labelValue,
                        content = HelpButtonContent.Text(uiDescriptionValue),
                        size = 20.dp,
                    )
                }
            }
            // SPACER
            Spacer(Modifier.width(5.dp))
            // VALUE
            Row(
                modifier = Modifier.weight(0.4f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the value on a single line and cuts it with an ellipsis when it does not
                // fit in the 0.4 share.
                Text(
                    text = fnDpValue,
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
            // CHEVRON
            Icon(
                painter = painterResource(R.drawable.chevron_forward),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = MaterialTheme.colors.secondary
            )
        }
    }
}

/** VALIDATE INPUT: Minimum Value is 60, maximum value is 1000000 */
fun validateInput(input: Any): Int {
    // A String is parsed and may become null. Any other input is cast to Int, so a type other than
    // String or Int throws ClassCastException, which the caller's catch shows as an error.
    val value = when (input) {
        is String -> input.toIntOrNull()
        else -> input as Int
    }
    // The value must be non-null and pass isBetween(60, 1000000). For example, "120" gives 120,
    // while "abc" (parsed to null) and 30 both throw UbiError.InvalidInput.
    return if (value != null && value.isBetween(60, 1000000))
        value
    else
        throw UbiError.InvalidInput
}

/** ON CLICK */
suspend fun onClick(
    context: Context,
    label: String,
    channel: UbiChannel,
    description: String,
    metadataValue: Int?,
    options: List<UbiChannelSettingsItemFnDpOption>,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    textInputSheetProviderState: UbiTextInputSheetProviderState,
) {
    // A single try covers both dialogs, so a cancel or failure in either one ends at the same
    // catch.
    try {
        // raw keeps the option object itself, so the picked entry can be matched back to its type
        // below.
        val available = options.map {
            UbiSystemConfirmationsProviderState.Option(label = it.label(context), raw = it)
        }
        // The picker is opened with an empty title; only the option labels are shown.
        val result = systemConfirmationsProviderState.open(
            "",
            available
        )
        // Any result other than Submit counts as a cancel.
        if (result is UbiSystemConfirmationsProviderState.Result.Submit) {
            // If raw is not an fnDp option, the function returns without saving and without a
            // message.
            val value = result.option.raw as? UbiChannelSettingsItemFnDpOption ?: return
            when (value) {
                is UbiChannelSettingsItemFnDpOption.Seconds -> {
                    // A fixed option already holds seconds, so it is saved without conversion.
                    updateMetadataValueFnDp(context, label, channel, value.seconds)
                }
                is UbiChannelSettingsItemFnDpOption.Custom -> {
                    // The custom field is prefilled with the current value converted by
                    // secondsToMinutes, or left empty when unset.
                    val minutes = metadataValue?.secondsToMinutes
                    // Without a stored value, the sheet opens with an empty field.
                    val initialValue = minutes?.string ?: ""
                    // NumberPassword asks for a digits-only keyboard. The text is still parsed
                    // below, because the returned text is not guaranteed to be numeric.
                    val res = textInputSheetProviderState.open(
                        title = label,
                        message = description,
                        initValue = initialValue,
                        keyboardType = KeyboardType.NumberPassword,
                        prefixIcon = fnDpIcon,
                        suffixIcon = fnDpUnitMinutes,
                    )
                    // A dismissed sheet is treated the same as a dismissed picker.
                    if (res is UbiTextInputSheetProviderState.Result.Submit) {
                        // toInt throws NumberFormatException on empty or non-numeric text. That
                        // exception is not UserCancelled, so the catch below shows it. A parsed
                        // number is converted from minutes to seconds.
                        val result2 = res.result.toInt().minutesToSeconds
                        // Range checking happens inside updateMetadataValueFnDp, after the minutes
                        // have been converted to seconds.
                        updateMetadataValueFnDp(context, label, channel, result2)
                    } else throw UbiError.UserCancelled
                }
            }
        } else throw UbiError.UserCancelled
    } catch (error: Exception) {
        // Cancels are filtered out so that closing a dialog shows nothing.
        if (error !is UbiError.UserCancelled) UbiApp.singleton.dialogEventDispatcher.showError(context, error)
    }
}

/** UPDATE METADATA VALUE */
suspend fun updateMetadataValueFnDp(
    context: Context,
    label: String,
    channel: UbiChannel,
    seconds: Any,
) {
    // Validation runs before showLoading. The finally block calls hideLoading on every path,
    // including when validation throws before loading was shown.
    try {
        // seconds arrives typed as Any; validateInput turns it into a checked Int.
        val seconds1 = validateInput(seconds)
        UbiApp.singleton.dialogEventDispatcher.showLoading()
        // A fixed 500 ms pause with the loading indicator shown, before the save begins.
        delay(500)
        // Copies the whole metadata map so the other keys are saved unchanged.
        val metadata = channel.metadata.dict!!.toMutableMap()
        // The new entry is built with the same fn_dp key it is stored under.
        metadata[UbiChannelMetadataKey.fn_dp] = UbiChannelMetadataValue(UbiChannelMetadataKey.fn_dp, seconds1)
        // The save happens before the broadcast and the snack, so a failed save skips both and
        // goes to the catch.
        channel.saveMetadata(context, metadata.asJSONObject())
        // Listeners are told the channels changed only after the save succeeded, so they reload
        // data that includes the new value.
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
        // The Updated string is formatted with the feature label.
        UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Updated, label))
    } catch (error: Exception) {
        // Errors are shown as they are thrown, including InvalidInput from validation and a
        // null-dict failure from the !! on the map copy.
        UbiApp.singleton.dialogEventDispatcher.showError(context, error)
    } finally {
        // The finally block closes the loading indicator whether the save succeeded or failed.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

/**
 * A top-level wrapper that forwards to the channel extension of the same name. The receiver form
 * is what chooses the extension rather than this function.
 */
fun isFeaturePlatformOnly(
    context: Context,
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
): Boolean = channel.isFeaturePlatformOnly(context, feature)
