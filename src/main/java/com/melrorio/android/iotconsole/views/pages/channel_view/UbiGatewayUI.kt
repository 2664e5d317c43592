package com.melrorio.android.iotconsole.views.pages.channel_view

import android.os.Bundle

import androidx.compose.runtime.Composable

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

/**
 * Same parameters as UbiChannelUI, forwarded to UbiChannelPageView; a gateway opens on its Glance
 * tab.
 */
@Composable
fun UbiGatewayUI(bundle: Bundle?, onNavigate: (String) -> Unit,
                 onNavigateBack: () -> Unit,
                 onNavigateGateway: (UbiChannel, String) -> Unit) =
    UbiChannelPageView(bundle, onNavigate, onNavigateBack, onNavigateGateway = onNavigateGateway, initialPage = Page.Glance)
