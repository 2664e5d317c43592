/*
 * Crosshair state is either one selected feed or none, so a when over it needs both branches.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.line_chart

import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFeed

sealed class CrossHairRelated {
    data class SingleFeed(
        val feed: UbiChannelFeedsFeed
    ): CrossHairRelated() {

    }
    data object None: CrossHairRelated()
}
