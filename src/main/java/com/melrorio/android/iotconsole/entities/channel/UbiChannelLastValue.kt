/*
 * Keeps the latest value of one channel field together with the value before it, so callers can
 * show whether it rose or fell. from builds an instance from a JSON feed entry with no previous
 * value. combineLatestFeed then updates that same mutable object in place, using createdAt to drop
 * stale feeds.
 */
package com.melrorio.android.iotconsole.entities.channel

import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.utils.UbiParseDate

import java.util.Date

import org.json.JSONObject

data class UbiChannelLastValue(
    var fieldKey: String?,
    var value: Double?,
    var previousValue: Double?,
    var createdAt: Date?
) {
    enum class SwitchState {
        On,
        Off;
    }

    /**
     * False when either value is null. It is also false when either is NaN, because comparisons
     * with NaN are false.
     */
    val isUpper:Boolean
        get() {
            if (this.value != null && this.previousValue != null) {
                return this.value!! > this.previousValue!!
            }
            return false
        }

    val isLower:Boolean
        get() {
            if (this.value != null && this.previousValue != null) {
                return this.value!! < this.previousValue!!
            }
            return false
        }

    fun combineLatestFeed(value: Double, createdAt: Date): UbiChannelLastValue {
        // A known createdAt accepts only strictly newer feeds, and equal or older timestamps
        // change nothing. For example, 5.0 stored and 7.0 arriving later gives previousValue 5.0,
        // value 7.0 and isUpper true. With no createdAt, any feed is taken.
        this.createdAt?.run {
            if (createdAt > this) {
                this@UbiChannelLastValue.previousValue = this@UbiChannelLastValue.value

                this@UbiChannelLastValue.value = value
                this@UbiChannelLastValue.createdAt = createdAt
            }
        }
            ?:
            run {
                this.previousValue = this@UbiChannelLastValue.value
                this.value = value
                this.createdAt = createdAt
            }

        return this
    }

    val computedAsSwitchState: SwitchState
        get() = if (this.value == 1.0) { SwitchState.On } else { SwitchState.Off }

    companion object {
        fun from(
            fieldKey: String,
            jsonObj: JSONObject
        ): UbiChannelLastValue {
            var value = UbiChannelLastValue(null, null, null, null)

            // Accepts a Double, an Int or a numeric string, so "3.5" gives 3.5. Anything else,
            // such as "abc", null or a Long, becomes NaN rather than null.
            val doubleValue = (jsonObj.tryGet("value") as? Double)
                ?: (jsonObj.tryGet("value") as? Int)?.toDouble()
                ?: (jsonObj.tryGet("value") as? String)?.let { try {it.toDouble()} catch(error: Exception) { null } } ?: Double.NaN

            val createdAt = (jsonObj.tryGet("created_at") as String?)?.let { UbiParseDate(it) }

            value.fieldKey = fieldKey
            value.value = doubleValue
            value.createdAt = createdAt

            return value
        }
    }
}
