/*
 * Exposes the channel page as a composable that hands its bundle and callbacks straight to
 * UbiChannelPageView.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view

import android.os.Bundle

import androidx.compose.runtime.Composable

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

/**
 * Unlike UbiGatewayUI, no initialPage is passed, so UbiChannelPageView's own default for it
 * applies.
 */
@Composable
fun UbiChannelUI(bundle: Bundle?, onNavigate: (String) -> Unit,
                 onNavigateBack: () -> Unit,
                 onNavigateGateway: (UbiChannel, String) -> Unit) =
    UbiChannelPageView(bundle, onNavigate, onNavigateBack, onNavigateGateway = onNavigateGateway)
