/*
 * A single timestamped reading for a channel, optionally carrying min, max and average summary
 * figures. The timestamp is fixed at construction: the string form is parsed first, and the
 * epoch-millisecond form is used only if parsing fails or the string is absent. If neither gives a
 * date, construction throws UbiError.InvalidParams. convertByField returns a unit-converted copy
 * that is marked converted, so calling it again on that copy returns it unchanged.
 */
package com.melrorio.android.iotconsole.entities.feeds

import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.utils.UbiParseDate
import java.util.Date

data class UbiChannelFeedsFeed constructor(
    val created_at: String?,
    val created_at_long:Long?,
    var value : Double,
    var summaryInfo: UbiChannelFeeds.Companion.FeedSummaryInfo? = null,
    private var isConvertedByField : Boolean = false
) {
    val createdAt : Date
    init {
        var createdAt : Date? = null
        if(created_at != null)
            createdAt = try {
                UbiParseDate(created_at)
            } catch (e: Exception){
                null
            }

        if(createdAt == null && created_at_long != null)
            createdAt = try {
                Date(created_at_long)
            } catch (e: Exception){
                null
            }

        // Both parse failures are swallowed above, so this throw is the only error a caller sees
        // for a bad timestamp.
        this.createdAt = createdAt ?: throw UbiError.InvalidParams
    }

    private val avgOrValue : Double
    get() = summaryInfo?.avg ?: value

    val maxOrValue : Double
    get() = summaryInfo?.max ?: value

    val minOrValue : Double
    get() = summaryInfo?.min ?: value

    fun convertByField(field: UbiChannelField): UbiChannelFeedsFeed{
        // Guards against applying the unit transform twice to the same reading.
        if(isConvertedByField){
            return this
        }

        return copy().also {
            it.isConvertedByField = true
            // Averages win over the raw value: with summary avg 20 and value 25, the copy's value
            // becomes transform(20).
            it.value = field.unit.transformValue(avgOrValue)
            it.summaryInfo = summaryInfo?.convertByField(field)
        }
    }


}
