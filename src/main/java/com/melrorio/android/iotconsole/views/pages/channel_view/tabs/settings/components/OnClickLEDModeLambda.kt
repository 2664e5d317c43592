/*
 * Forwards all five arguments by name to onClickLEDMode and returns its result.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import android.content.Context
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataValue
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

/**
 * The expression body gives this the same return type as onClickLEDMode, and being suspend it must
 * run inside a coroutine.
 */
suspend fun onClickLEDModeLambda(
    context: Context,
    labelLEDMode: String,
    channel: UbiChannel,
    metadataValueOptionsLEDMode: List<UbiChannelMetadataValue>,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
) = onClickLEDMode(
    context = context,
    labelLEDMode = labelLEDMode,
    channel = channel,
    metadataValueOptionsLEDMode = metadataValueOptionsLEDMode,
    systemConfirmationsProviderState = systemConfirmationsProviderState,
)
