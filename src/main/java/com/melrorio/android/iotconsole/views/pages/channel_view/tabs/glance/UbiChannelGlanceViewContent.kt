/*
 * Renders the glance tab for one channel: a full-width column shows exactly one family-specific
 * sub-view, chosen from the product id behind the channel's QR code, with a generic view as the
 * fallback. After that, the prompt, scan-code, photo-picker, gateways and channels providers are
 * composed with the current value of each State the caller passes in. The caller owns these
 * States; this function only reads them and passes the navigation callbacks down.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.melrorio.android.iotconsole.components.ubi_channels_provider.UbiChannelsProviderModifier
import com.melrorio.android.iotconsole.components.ubi_channels_provider.UbiChannelsProviderState
import com.melrorio.android.iotconsole.components.ubi_gateways_provider.UbiGatewaysProviderModifier
import com.melrorio.android.iotconsole.components.ubi_gateways_provider.UbiGatewaysProviderState
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerModifier
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderModifier
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.entities.product.UbiFamily
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views.GlanceView_AQS1
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views.GlanceView_GW1
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views.GlanceView_Generic
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views.GlanceView_SP1
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views.nr.GlanceView_NR1
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views.nr.GlanceView_NR2

/**
 * context is used here only to resolve the channel's product id. from, onNavigateBack and
 * ubiGenericEventCounter reach only the GW1 view, and the five provider States are read only after
 * the column.
 */
@Composable
fun UbiChannelGlanceViewContent(
    channel: UbiChannel,

    // Context(s)
    context: Context,

    // Callback(s)
    onNavigate: (path: String) -> Unit,

    // Event(s)
    ubiGenericEventCounter: Int,

    // Parameter(s)
    from: String,

    // Callback(s)
    onNavigateBack: () -> Unit,

    // Provider(s)
    promptProviderState: State<UbiPromptProviderState>,
    scanCodeProviderState: State<UbiScanCodeProviderState>,
    photoPickerState: State<UbiPhotoPickerState>,
    gatewaysProviderState: State<UbiGatewaysProviderState>,
    channelsProviderState: State<UbiChannelsProviderState>,
) {
    // The column fills the width and centers the chosen sub-view horizontally. The provider calls
    // below sit outside it, so they are emitted into the caller's layout after the column rather
    // than inside it.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // View for NR1 Family
        if (
            channel
                .qrcode
                .productId(context)
                .isBelongsTo(UbiFamily.NR1)
        ) {
            // The branches are tested in the order NR1, NR2, SP1, GW1, AQS1, and the first family
            // that isBelongsTo accepts wins, so a product id accepted by two families gets the
            // earlier view. productId(context) is evaluated again in each condition, up to five
            // times when the channel falls through to the generic view.
            GlanceView_NR1(
                channel = channel,
                onNavigate = onNavigate
            )
        }

        // View for NR2 Family
        else if (
            channel
                .qrcode
                .productId(context)
                .isBelongsTo(UbiFamily.NR2)
        ) {
            // Reached only when the NR1 check failed; like NR1 and SP1, this view gets the channel
            // and onNavigate but no back callback.
            GlanceView_NR2(
                channel = channel,
                onNavigate = onNavigate
            )
        }

        // View for SP1 Family
        else if (
            channel
                .qrcode
                .productId(context)
                .isBelongsTo(UbiFamily.SP1)
        ) {
            GlanceView_SP1(
                channel = channel,
                onNavigate = onNavigate
            )
        }

        // View for GW1 Family
        else if (
            channel
                .qrcode
                .productId(context)
                .isBelongsTo(UbiFamily.GW1)
        ) {
            // Only the GW1 view receives the event counter, from and the back callback. A new
            // ubiGenericEventCounter recomposes this function and hands the new count down, while
            // the other branches ignore it.
            GlanceView_GW1(
                ubiGenericEventCounter = ubiGenericEventCounter,
                channel = channel,
                from = from,
                onNavigate = onNavigate,
                onNavigateBack = onNavigateBack
            )
        }

        // View for AQS1 Family
        else if (
            channel
                .qrcode
                .productId(context)
                .isBelongsTo(UbiFamily.AQS1)
        ) {
            // The AQS1 view receives only the channel, so no navigation callback reaches it
            // through these arguments.
            GlanceView_AQS1(channel)
        }

        // View for Generic Family
        else {
            // Taken whenever none of the five family checks matches, so every channel shows some
            // view.
            GlanceView_Generic(channel)
        }
    }

    // Reading .value during composition subscribes this function to each State, so any provider
    // state change recomposes the whole glance content, family branch included. All five providers
    // are emitted on every recomposition, whichever sub-view was chosen.
    UbiPromptProvider(
        promptProviderState.value
    )
    UbiScanCodeProviderModifier(
        scanCodeProviderState.value
    )
    UbiPhotoPickerModifier(
        photoPickerState.value
    )
    UbiGatewaysProviderModifier(
        gatewaysProviderState.value
    )
    UbiChannelsProviderModifier(
        channelsProviderState.value
    )
}
