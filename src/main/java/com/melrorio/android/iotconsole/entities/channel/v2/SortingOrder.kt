/*
 * Lists the channel sort orders, each with a raw string matching its constant name and a string
 * resource id for display.
 */
package com.melrorio.android.iotconsole.entities.channel.v2

import com.melrorio.android.iotconsole.R

enum class SortingOrder(val rawValue: String) {
    ByStatus("ByStatus"),
    ByChannelId("ByChannelId"),
    ByChannelName("ByChannelName"),
    ByLastEntryDate("ByLastEntryDate");

    /**
     * Returns a resource id, not text; resolve it through Android resources.
     */
    val label: Int get() = when (this) {
        ByStatus -> R.string.Channels_SortingOrder_ByStatus
        ByChannelId -> R.string.Channels_SortingOrder_ByChannelId
        ByChannelName -> R.string.Channels_SortingOrder_ByChannelName
        ByLastEntryDate -> R.string.Channels_SortingOrder_ByLastEntryDate
    }

    companion object
}
