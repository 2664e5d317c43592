package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views.nr

import androidx.compose.runtime.Composable

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components.GlanceView_ChannelStatusView

/** Channel status content shown by the NR2 glance view. */
internal val GlanceView_NR2_ChannelStatus: @Composable (UbiChannel) -> Unit = { channel ->
    GlanceView_ChannelStatusView(channel)
}
