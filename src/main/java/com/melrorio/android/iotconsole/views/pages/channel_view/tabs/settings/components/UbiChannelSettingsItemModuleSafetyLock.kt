/*
 * Renders one settings row for a channel's safety-interlock feature and lets the user edit its
 * value. The composable reads the feature's first metadata key and shows the title, an optional
 * help button and the stored value's interlock label. A tap launches a coroutine that opens the
 * interlock sheet. Only a Submit result is wrapped as a metadata value, checked against the empty
 * value for its key, merged into a copy of the channel's metadata and saved. A successful save
 * broadcasts ChannelsChanged and shows a snack, a cancellation does nothing, and other failures
 * show an error dialog.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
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
import com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider.UbiSafetyInterlockSheetProviderState
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataValue
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.saveMetadata
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile
import com.melrorio.android.iotconsole.extensions.toDp
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun UbiChannelSettingsItemModuleForSafetyInterlock(
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
    safetyInterlockSheetProviderState : UbiSafetyInterlockSheetProviderState
) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val title = feature.label(context)
    val description = feature.uiDescription(context)
    // Only the first metadata key is used. When the feature has none, the row shows a fallback
    // message instead of the controls, but the click handler stays attached.
    val metadataKey = feature.metadataKeys.firstOrNull()
    val value = metadataKey?.let {
        val value = channel.metadata.dict?.get(it)
        value?.string
    }
    // The label falls back to Unset when there is no key, the stored string is null or empty, or
    // valueLabelForSafetyInterlock is null or empty. For example, a stored string "x" whose label
    // is empty still shows Unset.
    val finalValueLabel =
        if (value.isNullOrEmpty() || metadataKey == null) {
            context.getString(R.string.Unset)
        } else {
            val valueT =
                channel.metadata.dict?.get(metadataKey)?.valueLabelForSafetyInterlock
            if (valueT.isNullOrEmpty()) {
                context.getString(R.string.Unset)
            } else {
                valueT
            }
        }

    // Measured width of the left row, used to cap the title width.
    val leftTabWidth = remember {
        mutableStateOf(0)
    }

    Row(
        modifier =
        Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clickable {
                // The scope comes from rememberCoroutineScope, so a pending sheet or save is
                // cancelled if this row leaves composition. The work runs on Dispatchers.IO.
                coroutineScope.launch(Dispatchers.IO) {
                    onClickModuleForSafetyInterlock(
                        safetyInterlockSheetProviderState,
                        channel,
                        feature,
                        metadataKey,
                        context,
                        title
                    )

                }
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (metadataKey != null) {
            // The left part takes 60% of the width, and its measured pixel width caps the title at
            // 80% of that width, leaving room for the help button. For example, 500 px gives a cap
            // of 400 px, converted to dp. On the first pass the width is still 0, so the title
            // gets no width until layout reports the size and the state change recomposes.
            Row(
                modifier =
                    Modifier
                        .weight(0.6f)
                        .onGloballyPositioned { it ->
                            leftTabWidth.value = it.size.width
                        },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    modifier =
                    Modifier
                        .widthIn(
                            max = ((leftTabWidth.value * 0.8).toFloat())
                                .toDp()
                        ),
                    color = MaterialTheme.colors.secondary,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3
                )
                // The help button appears only when the feature has a non-empty description.
                if (description.isNotEmpty()) {
                    UbiHelpButton(
                        title = title,
                        content = HelpButtonContent.Text(description),
                        size = 20.dp
                    )
                }
            }
            Spacer(Modifier.width(5.dp))
            // The value takes the remaining 40% and is right-aligned on a single line.
            Row(
                modifier =
                    Modifier
                        .weight(0.4f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text =
                        finalValueLabel,
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Icon(
                painter = painterResource(id = R.drawable.chevron_forward),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = MaterialTheme.colors.secondary
            )

        } else {
            Text("No metadata key found for feature $feature.")
        }
    }
}
private suspend fun onClickModuleForSafetyInterlock(
    safetyInterlockSheetProviderState: UbiSafetyInterlockSheetProviderState,
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
    metadataKey: UbiChannelMetadataKey?,
    context: Context,
    title:String,
) {
    try {
        // This suspends until the sheet returns. Any result other than Submit becomes
        // UserCancelled, so it ends in the silent branch of the catch below.
        val response = safetyInterlockSheetProviderState.open(channel,feature)
        if (response !is UbiSafetyInterlockSheetProviderState.Result.Submit) {
            throw  UbiError.UserCancelled
        }
        val vl = response.result
        // With a null key, the submitted value is dropped without any message.
        if (metadataKey != null) {
            val newValue = UbiChannelMetadataValue(metadataKey, vl)
            updateMetadataValue(metadataKey,channel,context,title,newValue)
        }

    } catch (e: Exception) {
        // Errors reaching here come mostly from opening the sheet, because updateMetadataValue
        // catches its own exceptions.
        if (e is UbiError.UserCancelled) {
            // do nothing
        } else {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}
/**
 * Throws InvalidInput when the value equals the empty value for its own key. Otherwise it returns
 * the value unchanged.
 */
@Throws
private fun validateInputForSafetyInterlock(value: UbiChannelMetadataValue): UbiChannelMetadataValue {
    if (value == UbiChannelMetadataValue.empty(value.key)) {
        throw UbiError.InvalidInput
    }
    return value
}

private suspend fun updateMetadataValue(

    key: UbiChannelMetadataKey?,
    channel: UbiChannel,
    context: Context,
    title: String,
   value: UbiChannelMetadataValue,
)  {
    // A null key makes the whole update a no-op, with no loader and no message.
    if (key != null) {
        try {
            val newValue = validateInputForSafetyInterlock(value)
            UbiApp.singleton.dialogEventDispatcher.showLoading()
            // A fixed 500 ms pause runs after the loader is shown and before anything is saved.
            kotlinx.coroutines.delay(500)
            // The dictionary is copied into a new mutable map, so only the submitted key is added
            // or replaced and the other entries are saved as they are. The !! throws when the
            // dictionary is null, and the catch below reports that as an error.
            val newMetadata = channel.metadata.dict!!.toMutableMap()
            newMetadata[key] = newValue
            channel.saveMetadata(
                context = context,
                payload = newMetadata.asJSONObject(),
            )
            // ChannelsChanged is sent only after saveMetadata returns without throwing, followed
            // by a snack built from the feature title.
            UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
            UbiApp.singleton.dialogEventDispatcher.showSnack(
                context.getString(
                    R.string.Updated,
                    title
                )
            )

        } catch (e: Exception) {
            // On failure, hideLoading runs here before the error dialog and again in finally. On
            // success, it runs only in finally.
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
            UbiApp.singleton.dialogEventDispatcher.showError(
                context,
                e
            )
        } finally {
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
        }
    }
}
