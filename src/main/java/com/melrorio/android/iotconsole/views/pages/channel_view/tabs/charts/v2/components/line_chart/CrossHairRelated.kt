/*
 * Holds what the chart crosshair points at, either nothing or one feed entry, for drawCrossHair to
 * use.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.line_chart

import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFeed

sealed class CrossHairRelated {
    data object None : CrossHairRelated()

    data class SingleFeed(val feed: UbiChannelFeedsFeed) : CrossHairRelated()
}
