/*
 * Groups one channel field with its feeds and derives the chart style and aggregate statistics for
 * them. Extremes read each feed's summary min or max when present and fall back to its plain
 * value. The average does the same with the summary avg. The formatted helpers pass these raw
 * aggregates through the field unit's formatter and show "-" when there are no feeds.
 */
package com.melrorio.android.iotconsole.entities.feeds

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.channel.field.isDetectionStateLike
import com.melrorio.android.iotconsole.entities.channel.field.isSwitchStateLike

data class UbiChannelFeedsFieldPack(
    val field: UbiChannelField,
    val fieldFeeds: List<UbiChannelFeedsFeed>,
) {
    enum class FieldPackType(){
        Line,
        Bar
    }

    val packType : FieldPackType
    get() {
        // State-like fields (switch or detection) are drawn as bars, and every other field as a
        // line.
        return if(this.field.isSwitchStateLike || this.field.isDetectionStateLike)
            FieldPackType.Bar
        else
            FieldPackType.Line
    }

    /**
     * Unlike maxValue, this considers summary maxima, so a feed with value 5 and summary max 9
     * contributes 9.
     */
    val maxMaximumValue : Double?
        get() = fieldFeeds.maxOfOrNull { it.summaryInfo?.max ?: it.value }

    val minMinimumValue : Double?
    get() = fieldFeeds.minOfOrNull { it.summaryInfo?.min ?: it.value }

    val maxValue : Double?
    get() = fieldFeeds.maxOfOrNull { it.value }

    val maxFeed : UbiChannelFeedsFeed?
    get() = fieldFeeds.maxByOrNull { it.summaryInfo?.max ?: it.value }

    val minFeed : UbiChannelFeedsFeed?
    get() = fieldFeeds.minByOrNull { it.summaryInfo?.min ?: it.value }

    val minValue : Double?
    get() = fieldFeeds.minOfOrNull { it.value }

    /**
     * Example: one feed with summary avg 2 and one plain feed with value 4 gives (2+4)/2 = 3. An
     * empty list yields null instead of dividing by zero.
     */
    val averageValue : Double?
    get() = fieldFeeds.takeIf { it.isNotEmpty() }?.let{
        fieldFeeds.map { it.summaryInfo?.avg ?: it.value }.sum() / it.size.toDouble()
    }

    fun formattedMaxValue(context: Context): String{
        // A null aggregate, which only happens when fieldFeeds is empty, is rendered as "-".
        return maxMaximumValue?.let{
            field.unit.transformAndFormatValue(context, it, false)
        } ?: "-"
    }

    fun formattedMinValue(context: Context): String{
        return minMinimumValue?.let{
            field.unit.transformAndFormatValue(context, it, false)
        } ?: "-"
    }

    fun formattedAvgValue(context: Context): String{
        return averageValue?.let{
            field.unit.transformAndFormatValue(context, it, false)
        } ?: "-"
    }
}
