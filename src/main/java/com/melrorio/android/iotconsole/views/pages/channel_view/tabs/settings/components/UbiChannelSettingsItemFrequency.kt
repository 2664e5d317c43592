/*
 * Renders a channel's frequency setting by choosing an editor that matches the time unit of the
 * feature's first metadata key. The key comes from feature.metadataKeys and its unit from
 * feature.getAtomicUnitOfKey. Seconds, milliseconds and minutes each get their own composable,
 * which receives the channel, the feature, a boolean flag and both provider states. Any other unit
 * shows a plain text notice, and a feature with no keys shows a row naming the feature.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider.UbiTextInputSheetProviderState
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile.Feature.AtomicUnit

@Composable
fun UbiChannelSettingsItemFrequency
(
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    textInputSheetProviderState: UbiTextInputSheetProviderState,
)
{
    val context = LocalContext.current
        
    // first() throws on an empty collection, so a feature without metadata keys ends up with null
    // here and falls through to the fallback row below.
    val metaKey: UbiChannelMetadataKey? =
        try
        {
            feature.metadataKeys.first()
        }
        catch(e: Exception)
        {
            null
        }
    
    val unit = if(metaKey != null) feature.getAtomicUnitOfKey(metaKey) else AtomicUnit.Unknown

    metaKey?.let {
        when(unit)
        {
            AtomicUnit.Second -> FrequencyInSeconds(
                channel,
                feature,
                true,
                systemConfirmationsProviderState,
                textInputSheetProviderState
            )
            AtomicUnit.Millisecond -> FrequencyInMilliseconds(
                channel,
                feature,
                false,
                systemConfirmationsProviderState,
                textInputSheetProviderState
            )
            AtomicUnit.Minute -> FrequencyInMinutes(
                channel,
                feature,
                true,
                systemConfirmationsProviderState,
                textInputSheetProviderState
            )
            else -> Text(
                text = "Feature: ${metaKey.string} is not supported as frequency.",
                fontSize = 16.sp,
            )
        }
    } ?: run {
        // This runs only when metaKey is null, because the let block ends in a when over
        // composable calls that returns Unit, which is never null.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        )
        {
            Text(
                text = "No metadata key found for feature ${feature.uiDescription(context)}.",
                fontSize = 16.sp,
            )
        }
    }
}
