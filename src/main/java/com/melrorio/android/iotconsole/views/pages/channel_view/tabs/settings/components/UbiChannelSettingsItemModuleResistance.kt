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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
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
val moduleResistanceIcon: @Composable () -> Unit = {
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
fun UbiChannelSettingsItemModuleForResistance(
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
    textInputSheetProviderState: UbiTextInputSheetProviderState,
) {
    // Clicks launch in this scope, so an open sheet flow is cancelled when the row leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val title = feature.label(context)
    val description = feature.uiDescription(context)

    // first() throws on an empty key list, and the catch turns that into null.
    val metadataKey: UbiChannelMetadataKey? = try {
        feature.metadataKeys.first()
    } catch (e: Exception) {
        null
    }
    // The value is read through the double accessor. It is null when there is no key, no dict or
    // no entry.
    val metadataValue: Double? = metadataKey?.let {
        channel.metadata.dict?.get(metadataKey)?.double
    }
    // A null value shows Unset.
    val valueText: String = metadataValue?.string ?: context.getString(R.string.Unset)
    // The unit's label becomes the sheet suffix. Unknown is the fallback when there is no key.
    val atomicUnit: UbiProductProfile.Feature.AtomicUnit =
        metadataKey?.let { feature.getAtomicUnitOfKey(metadataKey) } ?: UbiProductProfile.Feature.AtomicUnit.Unknown

    // The State object is read and written through .value rather than by delegation.
    var rowWidth = remember { mutableStateOf(0) }

    // The whole row is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clickable {
                // The stored value captured at this recomposition prefills the sheet.
                coroutineScope.launch(Dispatchers.IO) {
                    onClickModuleForResistance(
                        context = context,
                        title = title,
                        channel = channel,
                        description = description,
                        metadataValue = metadataValue,
                        metadataKey = metadataKey,
                        atomicUnit = atomicUnit,
                        textInputSheetProviderState = textInputSheetProviderState
                    )
                }
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    )
    {
        // The 0.6 and 0.4 weights share the width left after the spacer and the chevron.
        Row(
            modifier = Modifier
                .weight(0.6f)
                .onGloballyPositioned { coordinates ->
                    rowWidth.value = coordinates.size.width
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label may take at most 80% of the measured width. For example, 500 px gives 400
            // px, converted by the Float toDp extension.
            Text(
                text = title,
                modifier = Modifier.widthIn(
                    max = (rowWidth.value * 0.8).toFloat().toDp()
                ),
                color = MaterialTheme.colors.secondary,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )

            // The help button is shown only when there is a description.
            if (description.isNotEmpty()) {
                UbiHelpButton(
                    content = HelpButtonContent.Text(
                        description
                    ),
                    title = title,
                    size = 20.dp
                )
            }
        }

        // A fixed 5 dp gap between the label part and the value part.
        Spacer(Modifier.width(5.dp))

        // The value part is right-aligned in its 0.4 share.
        Row(
            modifier = Modifier
                .weight(0.4f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The value stays on a single line with an ellipsis.
            Text(
                text = valueText,
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }


        // The chevron marks the row as tappable.
        Icon(
            painter = painterResource(R.drawable.chevron_forward),
            contentDescription = null,
            modifier = Modifier
                .size(12.dp),
            tint = MaterialTheme.colors.secondary
        )
    }
}


/**
 * Opens the text sheet and turns a submitted decimal into a metadata value for the update.
 */
suspend fun onClickModuleForResistance(
    context: Context,
    title: String,
    channel: UbiChannel,
    description: String,
    metadataValue: Double?,
    metadataKey: UbiChannelMetadataKey?,
    atomicUnit: UbiProductProfile.Feature.AtomicUnit,
    textInputSheetProviderState: UbiTextInputSheetProviderState,
) {
    try {
        // The field is prefilled with the stored value as text, or left empty.
        val inputValueText = metadataValue?.string ?: ""

        // KeyboardType.Number is used here, not NumberPassword as in the other rows, because the
        // value is a decimal.
        val result = textInputSheetProviderState.open(
            title = title,
            message = description,
            initValue = inputValueText,
            keyboardType = KeyboardType.Number,
            prefixIcon = moduleResistanceIcon,
            suffixIcon = {
                Text(
                    text = atomicUnit.label(context),
                    fontSize = 16.sp,
                )
            }
        )
        // A dismissed sheet becomes UserCancelled.
        if (result is UbiTextInputSheetProviderState.Result.Submit) {
            // With a null key, the submitted text is dropped without a message.
            metadataKey?.let {
                updateMetadataValueModuleForResistance(
                    context = context,
                    title = title,
                    channel = channel,
                    metadataKey = metadataKey,
                    inputValue = UbiChannelMetadataValue(
                        metadataKey,
                        result.result.toDouble()
                    ),
                )
            }
        } else {
            // Turns a dismissed sheet into the silent path.
            throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        // Cancels are filtered out; every other error is shown.
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}

/**
 * Accepts a value only when it differs from empty(key), has a double, and lies between 0.1 and
 * 2.0. Both bounds are included because the checks are >= and <=.
 */
fun validateInputModuleForResistance(
    input: UbiChannelMetadataValue
): UbiChannelMetadataValue {
    // For example, 0.1, 1.5 and 2.0 pass, while 0.05 and 2.5 throw InvalidInput.
    val acceptedResult = (input != UbiChannelMetadataValue.empty(input.key) && input.double != null) && (input.double != null && input.double!! >= 0.1 && input.double!! <= 2.0)
    return if (acceptedResult) {
        input
    } else {
        throw UbiError.InvalidInput
    }
}

/**
 * Saves a validated decimal into a copy of the raw metadata.
 */
suspend fun updateMetadataValueModuleForResistance(
    context: Context,
    title: String,
    channel: UbiChannel,
    metadataKey: UbiChannelMetadataKey?,
    inputValue: UbiChannelMetadataValue,
) {
    // The outer try only carries the finally block; the inner catch handles every error.
    try {
        // A null key skips everything, yet the finally block still calls hideLoading.
        metadataKey?.let { key ->
            try {
                // Validation runs before loading is shown.
                val validatedInput = validateInputModuleForResistance(input = inputValue)
                UbiApp.singleton.dialogEventDispatcher.showLoading()
                // A fixed 500 ms pause with loading shown.
                delay(500)
                // The base is the raw dict. The !! throws when it is null, and the inner catch
                // shows that error.
                val metadataDict = channel.metadata.dict!!.toMutableMap()
                // The stored key is metadataKey, whatever key the value itself carries.
                metadataDict[metadataKey] = validatedInput
                // The whole map is sent, so the other keys are saved unchanged.
                channel.saveMetadata(
                    context = context,
                    payload = metadataDict.asJSONObject()
                )
                // Listeners are told after a successful save.
                UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
                // The Updated string is formatted with the feature title.
                UbiApp.singleton.dialogEventDispatcher.showSnack(
                    context.getString(
                        R.string.Updated,
                        title
                    )
                )
            } catch (e: Exception) {
                // Errors are shown as thrown.
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            }
        }
    } finally {
        // The finally block closes loading on every path.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
