/*
 * Shows one length setting of a channel as a tappable row and lets the user edit it in a slider
 * sheet. The row shows the feature's label, an optional help button and the current value, which
 * is read from the feature's first metadata key. Tapping the row sets a flag that opens the sheet.
 * Submitting the sheet runs an IO coroutine that validates the whole number and adds or replaces
 * that key in a copy of the metadata map. It then saves the map through the channel, broadcasts a
 * channels-changed event and shows a snack, with loading shown while this runs.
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
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_input.UbiSliderSheet
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataValue
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.saveMetadata
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile
import com.melrorio.android.iotconsole.extensions.computeLengthLabelByMeters
import com.melrorio.android.iotconsole.extensions.computedLengthLabelByMeters
import com.melrorio.android.iotconsole.extensions.toDp
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Renders the row and owns the sheet flag, so a recomposition from outside keeps the sheet open or
 * closed as it was.
 */
@Composable
fun UbiChannelSettingsItemModuleForLength(
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val label = feature.label(context)
    val helpText = feature.uiDescription(context)

    // Only the first key is used; with no key the value shows as Unset and submitting saves
    // nothing.
    val metadataKey = feature.metadataKeys.firstOrNull()
    // The value is null when the metadata dictionary is null, the key is absent, or the stored
    // value is not an integer.
    val metadataValue = metadataKey?.let { channel.metadata.dict?.get(it)?.int }
    val metadataTip = metadataValue?.let { it.toDouble().computedLengthLabelByMeters(context) }
        ?: context.getString(R.string.Unset)
    // Width in pixels of the label row, written by onGloballyPositioned; it starts at 0, so the
    // label's maximum width is zero until the first layout reports a size and recomposes.
    var containerWidth by remember { mutableStateOf(0) }
    var isPresentedCustomOptionSheet by remember { mutableStateOf(false) }

    fun onBoxClick() {
        scope.launch {
            isPresentedCustomOptionSheet = true
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clickable { onBoxClick() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label side takes 6/10 of the space left after the spacer and the chevron, and the
        // value side takes 4/10.
        Row(
            modifier = Modifier
                .weight(6f / 10f)
                .onGloballyPositioned { containerWidth = it.size.width },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label is capped at 80% of its row, leaving room for the help button; a 300 px
            // row gives a cap of 240 px, converted to dp.
            Text(label,
                color = MaterialTheme.colors.secondary,
                modifier = Modifier.widthIn(max = toDp((containerWidth * 0.8).toFloat())),
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 3,
            )
            // The help button appears only when the feature has a non-empty description.
            if (helpText.isNotEmpty()) {
                UbiHelpButton(
                    title = label,
                    content = HelpButtonContent.Text(helpText),
                    size = 20.dp
                )
            }
        }
        Spacer(Modifier.width(5.dp))
        Row(
            modifier = Modifier
                .weight(4f / 10f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(metadataTip,
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
        Icon(
            painter = painterResource(id = R.drawable.chevron_forward),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = MaterialTheme.colors.secondary
        )
        // The sheet stays composed while the flag is true; both dismissing and submitting clear
        // it.
        if (isPresentedCustomOptionSheet) {
            UbiSliderSheet(
                onClickDismiss = {
                    isPresentedCustomOptionSheet = false
                },
                onSubmit = { result ->
                    scope.launch(Dispatchers.IO) {
                        // The flag is cleared from the IO coroutine before the save starts, so the
                        // sheet closes while loading is shown.
                        isPresentedCustomOptionSheet = false

                        if (metadataKey != null) {
                            // The slider result is truncated by toInt, so 37.9 is saved as 37; an
                            // unset value opens the slider at 0.0.
                            updateMetadataValueModuleForLength(
                                context = context,
                                label = label,
                                channel = channel,
                                metadataKey = metadataKey,
                                value = UbiChannelMetadataValue(metadataKey, result.toInt()),
                            )
                        }
                    }
                },
                title = label,
                message = helpText,
                step = 100,
                initValue = metadataValue?.toDouble() ?: 0.0,
                valueFormatter = { v ->
                    v.computeLengthLabelByMeters(context, Pair(0, 2))
                },
                range = 0f..100f,
            )
        }
    }
}

/**
 * Throws InvalidInput for an empty value, a non-integer value or an integer outside 0..100
 * inclusive; 100 passes and 101 throws. A valid value is returned unchanged.
 */
private fun validateInputModuleForLength(value: UbiChannelMetadataValue): UbiChannelMetadataValue {
    val validated = value.int
    if ((value == UbiChannelMetadataValue.empty(value.key)) || validated == null || validated !in 0..100)
        throw UbiError.InvalidInput
    return value
}

/**
 * Validation runs before loading is shown, so invalid input goes straight to the error dialog. Any
 * exception is shown as an error, and loading is hidden in every case.
 */
private suspend fun updateMetadataValueModuleForLength(
    context: Context,
    label: String,
    channel: UbiChannel,
    metadataKey: UbiChannelMetadataKey?,
    value: UbiChannelMetadataValue,
) {
    // This runs only for a null key, which the composable's caller never passes, so it returns
    // without saving.
    if (metadataKey == null) {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
        return
    }
    try {
        val validated = validateInputModuleForLength(value)
        UbiApp.singleton.dialogEventDispatcher.showLoading()
        delay(500)
        // If the metadata dictionary is null, the null assertion throws, and the catch block shows
        // that as an error.
        channel.metadata.dict!!.apply {
            // The map is copied, so the channel's current dictionary is left as it is and the key
            // is added or replaced only in the copy that is saved.
            val withNewValue = this.toMutableMap()
            withNewValue[metadataKey] = validated
            channel.saveMetadata(context, withNewValue.asJSONObject())
        }
        // The broadcast comes after the save, so listeners that reload channels see the new value.
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
        UbiApp.singleton.dialogEventDispatcher.showSnack(
            context.getString(
                R.string.Updated,
                label
            )
        )
    } catch (ex: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
