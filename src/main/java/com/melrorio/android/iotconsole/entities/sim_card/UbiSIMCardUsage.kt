/*
 * Models a SIM card's data usage over a from/to window and turns it into date-ordered chart
 * records. FromRaw reads a JSON object into optional profile data, an ICCID and one or both of a
 * daily usage list and a list of timed usage records. computeRecords converts the daily list if
 * present, otherwise the timed list, into Record values and sorts them by date. It can pad missing
 * days through fillGaps, then flags the largest and smallest real totals. EntryType supplies each
 * chart series' label and color, and ComputeRecordsResult.entryTypes says which series a result
 * can show.
 */
package com.melrorio.android.iotconsole.entities.sim_card

import android.content.Context

import androidx.compose.ui.graphics.Color

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.extensions.addingTimeInterval
import com.melrorio.android.iotconsole.extensions.endOfDay
import com.melrorio.android.iotconsole.extensions.computedDataSize
import com.melrorio.android.iotconsole.extensions.startOfDay
import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.utils.UbiParseDate

import java.util.Calendar
import java.util.Date
import java.util.UUID

import kotlin.math.ceil
import kotlin.math.round

import org.json.JSONObject

/**
 * from, to and timezone bound and interpret the day range used by fillGaps. The other fields are
 * optional and filled from JSON by FromRaw.
 */
data class UbiSIMCardUsage(
    val from: Date,
    val to: Date,
    val timezone: UbiTimezone,
    val data: UbiSIMCardProfile.Data? = null,
    val iccid: String? = null,
    val usageData: List<UsageData>? = null,
    val usageRecords: List<UsageRecord>? = null,
) {
    data class UsageData(
        val date: Date,
        val usage: Double
    ) {
        companion object {
            fun FromRaw(raw: JSONObject): UsageData? {
                // org.json's optDouble gives NaN when the key is missing or not numeric, so a
                // record can carry a NaN usage instead of being dropped.
                val usage = raw.optDouble("usage")
                val date = (raw.tryGet("date") as String?)?.let {
                    UbiParseDate(it)
                }
                // The entry is discarded (null) only when the date is absent or cannot be parsed.
                // A bad usage value never discards it.
                return date?.let {
                    UsageData(
                        date = it,
                        usage = usage
                    )
                }
            }
        }
    }

    data class UsageRecord(
        val dataDownload: Double,
        val dataTotal: Double,
        val dataUpload: Double,
        val endTime: Date,
        val startTime: Date
    ) {
        companion object {
            /**
             * Both timestamps are required, but the three byte counts fall back to optDouble's NaN
             * when missing.
             */
            fun FromRaw(raw: JSONObject): UsageRecord? {
                val dataDownload = raw.optDouble("dataDownload")
                val dataTotal = raw.optDouble("dataTotal")
                val dataUpload = raw.optDouble("dataUpload")
                val endTime = (raw.tryGet("end_time") as String?)?.let { UbiParseDate(it) }
                val startTime = (raw.tryGet("start_time") as String?)?.let { UbiParseDate(it) }

                return if (startTime != null && endTime != null) {
                    UsageRecord(
                        dataDownload = dataDownload,
                        dataTotal = dataTotal,
                        dataUpload = dataUpload,
                        endTime = endTime,
                        startTime = startTime
                    )
                } else {
                    null
                }
            }
        }
    }

    /**
     * isMax and isMin are vars so computeRecords can flag entries after building the list. isDummy
     * marks zero-filled days made by fillGaps, which are left out of the max/min search.
     */
    data class Record(
        val download: Double?,
        val upload: Double?,
        val total: Double,
        val date: Date,
        val beginDate: Date,
        val endDate: Date,
        var isMax: Boolean = false,
        var isMin: Boolean = false,
        val isDummy: Boolean = false
    ) {
        data class ChartEntry(
            val type: EntryType,
            val value: Double
        ) {
            /**
             * Because id is declared in the body, it is not part of data-class equality: two
             * entries with the same type and value are equal but have different ids.
             */
            val id = UUID.randomUUID()

            enum class EntryType(type: String) {
                Total("total"),
                Download("download"),
                Upload("upload")
                ;

                // Returns the same string as description, which maps each case to a string
                // resource through the given Context.
                fun label(context: Context): String {
                    return description(context)
                }

                fun description(context: Context): String {
                    return when (this) {
                        Total -> context.getString(R.string.UbiSIMCardUsage_Total)
                        Download -> context.getString(R.string.UbiSIMCardUsage_Download)
                        Upload -> context.getString(R.string.UbiSIMCardUsage_Upload)
                    }
                }

                fun getColor(context: Context): Color {
                    return when (this) {
                        Total -> Color(context.getColor(R.color.melroRioBlueColor))
                        Download -> Color.Green
                        Upload -> Color(context.getColor(R.color.orange))
                    }
                }
            }
        }

        /**
         * The id is the date in epoch milliseconds, so two records starting at the same instant
         * share an id.
         */
        val id: String
            get() = "${date.time}"

        val formattedTotal: String
            get() = ceil(total).toInt().computedDataSize

        val formattedDownload: String
            get() = download?.let { ceil(it).toInt().computedDataSize } ?: "N/A"

        val formattedUpload: String
            get() = upload?.let { ceil(it).toInt().computedDataSize } ?: "N/A"

        /**
         * Total is always the first entry. Download and Upload follow only when non-null, so a
         * daily record yields one entry and a timed record yields three.
         */
        fun asChartEntries(): List<ChartEntry> {
            return mutableListOf(ChartEntry(type = ChartEntry.EntryType.Total, value = total))
                .apply {
                    download?.let { value ->
                        add(ChartEntry(type = ChartEntry.EntryType.Download, value = value))
                    }
                    upload?.let { value ->
                        add(ChartEntry(type = ChartEntry.EntryType.Upload, value = value))
                    }
                }.toList()
        }

        companion object {
            fun From(usageData: UsageData): Record {
                return Record(
                    download = null,
                    upload = null,
                    total = round(usageData.usage * 1024),
                    date = usageData.date,
                    beginDate = usageData.date,
                    endDate = usageData.date.addingTimeInterval(86400)
                )
            }

            fun From(usageRecord: UsageRecord): Record {
                return Record(
                    download = usageRecord.dataDownload,
                    upload = usageRecord.dataUpload,
                    total = usageRecord.dataTotal,
                    date = usageRecord.startTime,
                    beginDate = usageRecord.startTime,
                    endDate = usageRecord.endTime
                )
            }

            fun less(lhs: Record, rhs: Record): Boolean {
                return lhs.date < rhs.date
            }
        }
    }

    /**
     * A top-level ICCID takes precedence over the one inside the profile data.
     */
    fun getComputedICCID(): String? = iccid ?: data?.iccid

    sealed class ComputeRecordsResult {
        data class Success(val records: List<Record>) : ComputeRecordsResult()
        data class Error(val error: Exception) : ComputeRecordsResult()

        /**
         * Total is always listed. Download and Upload are added together when any record has
         * either value, and an Error result shows only Total.
         */
        val entryTypes: List<Record.ChartEntry.EntryType>
            get() {
                val types = mutableListOf(Record.ChartEntry.EntryType.Total)
                if (this is Success) {
                    if (records.any { it.download != null || it.upload != null }) {
                        types.add(Record.ChartEntry.EntryType.Download)
                        types.add(Record.ChartEntry.EntryType.Upload)
                    }
                }
                return types.toList()
            }
    }

    fun computeRecords(withZeroGaps: Boolean = true): ComputeRecordsResult {
        // usageData wins whenever it is non-null, even if empty. usageRecords is used only when
        // usageData is null, and an empty list results when both are null.
        val sortedRecords = ArrayList<Record>(usageData?.map { Record.From(it) }
            ?: usageRecords?.map { Record.From(it) } ?: listOf())
            .apply {
                sortBy { it.date }
            }.toMutableList()

        // Any exception from fillGaps, including its own day-order check, is rethrown as the same
        // UbiError message rather than returned as ComputeRecordsResult.Error.
        val sortedRecordsWithZeroGaps = try {
            if (withZeroGaps) {
                fillGaps(sortedRecords).toMutableList()
            } else {
                sortedRecords
            }
        } catch (e: Exception) {
            throw UbiError.UnexpectedWithMessage("Day begin larger than end is illegal.")
        }

        sortedRecordsWithZeroGaps.let { records ->
            val maxUsageRecord = records.filter { r -> !r.isDummy }.maxByOrNull { it.total }
            val minUsageRecord = records.filter { r -> !r.isDummy }.minByOrNull { it.total }

            // The match goes by data-class equality, and the element is replaced with a flagged
            // copy. If only one real record exists, the min lookup finds that flagged copy (it
            // still equals the mutated original), so the record ends up with both isMax and isMin
            // set.
            records.find { it == maxUsageRecord }?.let {
                it.isMax = true
                records[records.indexOf(it)] = it.copy(isMax = true)
            }
            records.find { it == minUsageRecord }?.let {
                it.isMin = true
                records[records.indexOf(it)] = it.copy(isMin = true)
            }
        }

        return ComputeRecordsResult.Success(records = sortedRecordsWithZeroGaps)
    }

    // Inserts zero-usage dummy records for the days of the month that have no record.
    fun fillGaps(records: List<Record>): List<Record> {
        val result = mutableListOf<Record>()

        if (records.isNotEmpty()) {
            val firstRecord = records.first()
            val lastRecord = records.last()

            val calendar = Calendar.getInstance(timezone.toTimeZone())
            // Only the day of month is taken from each bound. E.g. records on the 3rd and 8th with
            // from on the 5th give days 5 through 8.
            calendar.time = maxOf(firstRecord.date, from)

            var beginDay = calendar.get(Calendar.DAY_OF_MONTH)

            calendar.time = minOf(lastRecord.date, to)

            val endDay = calendar.get(Calendar.DAY_OF_MONTH)

            // endDay below beginDay, for example when the range crosses a month boundary, is
            // rejected with an exception, which computeRecords rewraps.
            if (endDay < beginDay) {
                throw UbiError.UnexpectedWithMessage("Day begin larger than end is illegal.")
            }

            // Each record whose day of month equals the current day is copied in, so records
            // outside the visited days are left out of the result.
            while (beginDay <= endDay) {
                // This predicate moves the shared calendar as it runs. If several records fall on
                // the same day, all of them are kept in the result.
                val ifExists = records.filter {
                    calendar.time = it.date
                    calendar[Calendar.DAY_OF_MONTH] == beginDay
                }
                if (ifExists.isEmpty()) {
                    // The dummy keeps the first record's year, month and time of day and only
                    // changes the day of month. E.g. a first record at 10:00 on the 3rd gives a
                    // dummy at 10:00 on the 4th for a missing 4th.
                    calendar.time = firstRecord.date
                    calendar[Calendar.DAY_OF_MONTH] = beginDay
                    val date = calendar.time
                    result.add(
                        Record(
                            download = if (firstRecord.download != null) 0.0 else null,
                            upload = if (firstRecord.upload != null) 0.0 else null,
                            total = 0.0,
                            date = date,
                            beginDate = date.startOfDay(timezone.toTimeZone()),
                            endDate = date.endOfDay(timezone.toTimeZone()),
                            isDummy = true
                        )
                    )
                } else {
                    result.addAll(ifExists)
                }

                if (beginDay == endDay) {
                    break
                }

                beginDay += 1
            }
        }

        // Sorting again puts all records found on one day in date order, since each day's group is
        // added in input order.
        return result.sortedBy { it.date }
    }

    companion object {
        fun FromRaw(
            raw: JSONObject,
            from: Date,
            to: Date,
            timezone: UbiTimezone
        ): UbiSIMCardUsage {
            val data =
                raw.optJSONObject("data")?.let { rawData ->
                    UbiSIMCardProfile.Data.fromJSONObject(
                        rawData
                    )
                }
            // ICCID stays null when the key is absent, so getComputedICCID can fall back to the
            // profile data.
            val ICCID = if (raw.has("ICCID")) raw.optString("ICCID") else null

            val usageData =
                raw.optJSONArray("usage_data")?.let {
                    buildList {
                        for (i in 0 until it.length()) {
                            // Array items that are not JSON objects, or whose date fails to parse,
                            // are skipped silently. The list keeps the array's order and is sorted
                            // later in computeRecords.
                            val rawUsageData = it[i] as? JSONObject

                            val usageData = rawUsageData?.let { raw ->
                                UsageData.FromRaw(
                                    raw = raw
                                )
                            }
                            if (usageData != null) {
                                add(usageData)
                            }
                        }
                    }.toList()
                }

            val usageRecords =
                raw.optJSONArray("usage_records")?.let {
                    buildList {
                        for (i in 0 until it.length()) {
                            val rawUsageRecord = it[i] as? JSONObject

                            val record = rawUsageRecord?.let { raw ->
                                UsageRecord.FromRaw(
                                    raw = raw
                                )
                            }

                            if (record != null) {
                                add(record)
                            }
                        }
                    }.toList()
                }

            return UbiSIMCardUsage(
                from = from,
                to = to,
                timezone = timezone,
                data = data,
                iccid = ICCID,
                usageData = usageData,
                usageRecords = usageRecords,
            )
        }
    }
}
