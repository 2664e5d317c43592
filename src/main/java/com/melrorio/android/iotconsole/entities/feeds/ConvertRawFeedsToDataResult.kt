/*
 * Holds converted feed packs by key plus first and last feed dates.
 */
package com.melrorio.android.iotconsole.entities.feeds

import java.util.Date

data class ConvertRawFeedsToDataResult(
    val data: Map<String, UbiChannelFeedsFieldPack>,
    val firstFeedDate: Date?,
    val lastFeedDate: Date?
)
