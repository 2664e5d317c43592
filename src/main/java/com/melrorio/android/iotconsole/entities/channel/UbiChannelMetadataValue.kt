/*
 * Wraps one channel metadata entry, a key and an untyped value, and derives typed views of the
 * value on every read, so changing the mutable value changes all of them. Numbers come either from
 * the value itself or from parsing its string form. Time views convert according to a unit chosen
 * by key. Labels for a known key and code come from Android string resources. For an unknown key
 * or code, the labels fall back to the coded text that also serves as id and toString.
 */
package com.melrorio.android.iotconsole.entities.channel

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.asCharLabel
import kotlin.math.abs

data class UbiChannelMetadataValue(val key: UbiChannelMetadataKey, var value: Any?) {

    /**
     * Two values with the same key and the same typed value share an id. Any value that is not an
     * Int, Double or String gets the same "Unknown" text for a given key, so such values also
     * share an id.
     */
    val id get() = codableValue

    /**
     * The type tag is chosen by the value's runtime type, so an Int 3 and a String "3" encode
     * differently ("int:3" versus "string:3").
     */
    private val codableValue: String
        get() = when (value) {
            is Int -> "[$key] int:${value as Int}"
            is Double -> "[$key] double:${value as Double}"
            is String -> "[$key] string:${value as String}"
            else -> "Unknown metadata[$key]  value type"
        }

    override fun toString(): String {
        return codableValue
    }

    /**
     * An Int is returned as is; anything else is parsed from its string form. A String "12" gives
     * 12, but a Double 12.0 gives null because "12.0" is not an integer literal. A null value
     * gives null because "null" does not parse.
     */
    val int: Int?
        get() = when (value) {
            is Int -> {
                value as Int
            }
            else -> {
                if (string != null) value.toString().toIntOrNull() else  null
            }
        }

    /**
     * An Int 5 is parsed from "5" and gives 5.0; a String "-10.0" gives -10.0.
     */
    val double: Double?
        get() = when (value) {
            is Double -> {
                value as Double
            }
            else -> {
                if (string != null) value.toString().toDoubleOrNull() else  null
            }
        }

    /**
     * The result comes from toString on the value, so a null value yields the text "null" rather
     * than null.
     */
    val string: String?
        get() = value.toString()

    /**
     * True only when int is exactly 1. A code of 2, a null value or unparseable text all give
     * false.
     */
    val boolean: Boolean
        get() = when (int) {
            1 -> true
            else -> false
        }

    /**
     * Groups are split by "|" and ids by ",". Non-numeric ids are dropped, and groups left with
     * fewer than two ids are discarded. For example, "1,2|3|4,x,5" gives [[1,2],[4,5]]. A null value
     * gives an empty list.
     */
    val safetyInterlockGroups :List<List<Int>>
        get() = string?.split("|")
            ?.mapNotNull { group ->
                group.split(",").mapNotNull { it -> it.toIntOrNull() }.takeIf { it.size > 1 } }
            ?: emptyList()

    /**
     * The stored unit depends on the key: fn_alarm_off holds minutes, the fn_sen keys hold
     * milliseconds, and every other key holds seconds. Division truncates, so an fn_sen value of
     * 1500 gives 1.
     */
    val seconds: Int?
        get() {
            val raw = this.int
            return when (this.key) {
                UbiChannelMetadataKey.fn_alarm_off -> raw?.times(60) //minutes to seconds : *60
                UbiChannelMetadataKey.fn_sen, UbiChannelMetadataKey.fn_sen_cycle, UbiChannelMetadataKey.fn_sen_res -> raw?.div(1000) //mills to seconds : /1000
                else -> raw //seconds to seconds
            }
        }

    /**
     * For example, fn_alarm_off 2 gives 120000, and a seconds-based key with 3 gives 3000.
     */
    val milliseconds: Int?
        get() {
            val raw = this.int
            return when (this.key) {
                UbiChannelMetadataKey.fn_alarm_off -> raw?.times(60*1000) //minutes to mills : *60*1000
                UbiChannelMetadataKey.fn_sen, UbiChannelMetadataKey.fn_sen_cycle, UbiChannelMetadataKey.fn_sen_res -> raw //mills to mills
                else ->raw?.times(1000) //seconds to mills : *1000
            }
        }

    /**
     * Integer division truncates, so fn_sen 90000 ms gives 1 minute, and a seconds-based key with
     * 119 gives 1.
     */
    val minutes: Int?
        get() {
            val raw = this.int
            return when (this.key) {
                UbiChannelMetadataKey.fn_alarm_off -> raw //as minutes
                UbiChannelMetadataKey.fn_sen, UbiChannelMetadataKey.fn_sen_cycle, UbiChannelMetadataKey.fn_sen_res -> raw?.div(60*1000) // mills to minutes /(60*1000)
                else ->raw?.div(60) //seconds to minutes / 60
            }
        }

    /**
     * Maps the key plus its int code to a localized string. An unrecognized code, or a key without
     * a mapping, yields the coded toString text. time_zone is formatted from double rather than
     * looked up.
     */
    fun enumValueLabel(context: Context): String {
        return when (this.key) {

            UbiChannelMetadataKey.led_mode -> {
                when (this.int) {
                    0 -> context.getString(R.string.Feature_mod_led_mode_0)
                    1 -> context.getString(R.string.Feature_mod_led_mode_1)
                    2 -> context.getString(R.string.Feature_mod_led_mode_2)
                    3 -> context.getString(R.string.Feature_mod_led_mode_3)
                    else -> toString()
                }
            }

            UbiChannelMetadataKey.net_mode -> {
                when (this.int) {
                    0 -> context.getString(R.string.Feature_mod_net_mode_0)
                    1 -> context.getString(R.string.Feature_mod_net_mode_1)
                    2 -> context.getString(R.string.Feature_mod_net_mode_2)
                    3 -> context.getString(R.string.Feature_mod_net_mode_3)
                    else -> toString()
                }
            }

            UbiChannelMetadataKey.no_net_fn -> {
                when (this.int) {
                    0 -> context.getString(R.string.Feature_mod_no_net_0)
                    1 -> context.getString(R.string.Feature_mod_no_net_1)
                    else -> toString()
                }
            }

            UbiChannelMetadataKey.cg_data_led -> {
                when (this.int) {
                    0 -> context.getString(R.string.Feature_mod_data_led_0)
                    1 -> context.getString(R.string.Feature_mod_data_led_1)
                    else -> toString()
                }
            }

            UbiChannelMetadataKey.wifi_mode -> {
                when (this.int) {
                    0 -> context.getString(R.string.Feature_mod_wifi_mode_0)
                    1 -> context.getString(R.string.Feature_mod_wifi_mode_1)
                    else -> toString()
                }
            }

            UbiChannelMetadataKey.de_sw_s,
            UbiChannelMetadataKey.de_sw1_s,
            UbiChannelMetadataKey.de_sw2_s,
            UbiChannelMetadataKey.de_sw3_s,
            UbiChannelMetadataKey.de_sw4_s  -> {
                when (this.int) {
                    0 -> context.getString(R.string.Feature_de_sw_0)
                    1 -> context.getString(R.string.Feature_de_sw_1)
                    2 -> context.getString(R.string.Feature_de_sw_2)
                    else -> toString()
                }
            }

            UbiChannelMetadataKey.fn_drc -> {
                when (this.int) {
                    0 -> context.getString(R.string.Feature_mod_drc_0)
                    1 -> context.getString(R.string.Feature_mod_drc_1)
                    else -> toString()
                }
            }

            UbiChannelMetadataKey.nr1_in1,
            UbiChannelMetadataKey.nr1_in2,
            UbiChannelMetadataKey.nr1_in3,
            UbiChannelMetadataKey.nr1_in4-> {
                when (this.int) {
                    0 -> context.getString(R.string.Feature_nr1_in_0)
                    1 -> context.getString(R.string.Feature_nr1_in_1)
                    2 -> context.getString(R.string.Feature_nr1_in_2)
                    3 -> context.getString(R.string.Feature_nr1_in_3)
                    4 -> context.getString(R.string.Feature_nr1_in_4)
                    else -> toString()
                }
            }

            UbiChannelMetadataKey.flu_err_sw-> {
                when (this.int) {
                    0 -> context.getString(R.string.Feature_mod_flu_err_sw_0)
                    1 -> context.getString(R.string.Feature_mod_flu_err_sw_1)
                    2 -> context.getString(R.string.Feature_mod_flu_err_sw_2)
                    else -> toString()
                }
            }

            UbiChannelMetadataKey.buzzer -> {
                when (this.int) {
                    0 -> context.getString(R.string.Feature_mod_buzzer_0)
                    1 -> context.getString(R.string.Feature_mod_buzzer_1)
                    2 -> context.getString(R.string.Feature_mod_buzzer_2)
                    else -> toString()
                }
            }

            UbiChannelMetadataKey.fn_b_on -> {
                when (this.int) {
                    0 -> context.getString(R.string.Feature_mod_b_on_0)
                    1 -> context.getString(R.string.Feature_mod_b_on_1)
                    else -> toString()
                }
            }

            UbiChannelMetadataKey.time_zone -> {
                //eg: "timezone":-10.0,
                val offset = this.double?:0.0
                // The hour is rounded toward zero, so the fractional part keeps the sign of the offset.
                // For example, 5.5 gives hour 5 and minute 0.5, so the label is "UTC+0530".
                val hour = if (offset < 0) Math.ceil(offset) else Math.floor(offset)
                // A null or unparseable offset is taken as 0.0 and gives "UTC+0000". A negative
                // offset such as -3.5 gives hour -3 and minute -0.5, which becomes "UTC-0330".
                val minute: Double = offset - hour
                // The sign is taken from the offset, not from the hour, so -0.5 still gives
                // "UTC-0030" even though its hour rounds to 0.
                val sign = if (offset < 0) {"-"} else {"+"}

                "UTC$sign${"%02d".format(abs(hour.toInt()))}${"%02d".format(abs(minute*60).toInt())}"
            }

            UbiChannelMetadataKey.wifi_scan -> {
                when (this.int) {
                    0 -> context.getString(R.string.Feature_mod_wifi_scan_0)
                    1 -> context.getString(R.string.Feature_mod_wifi_scan_1)
                    else -> toString()
                }
            }

            else  -> {
                toString()
            }
        }
    }

    /**
     * A null group gives null. Otherwise the group number is rendered through asCharLabel and is
     * either returned bare or inserted into the Group format resource.
     */
    fun groupLabelForSafetyInterlock(context: Context, group: Int?, withPrefix: Boolean = true) : String? {
        if (group == null) {
            return null
        }
        val groupIndexText = group.asCharLabel
        return if (withPrefix) {
            context.getString(R.string.Feature_mod_safety_interlock_Group, groupIndexText)
        } else {
            groupIndexText
        }
    }

    /**
     * Each group is labelled by its position after short groups have been dropped, not by its
     * position in the raw text. For example, "1,2|3|4,5" labels [4,5] with index 1 rather than 2,
     * giving "<label 0>(1, 2); <label 1>(4, 5)". No valid groups gives "".
     */
    val valueLabelForSafetyInterlock :String
        get() {
            val labels = safetyInterlockGroups
                .mapIndexed { i, group ->
                    val fieldIds = group.joinToString(", ") { it.toString() }
                    "${i.asCharLabel}($fieldIds)"
                }
            return if (labels.isEmpty()) "" else labels.joinToString("; ")
        }

    /**
     * Only wifi_mode has descriptions. For wifi_mode an unknown code returns the coded text, while
     * any other key returns an empty string.
     */
    fun enumValueDescription(context: Context): String {
        return when (this.key) {

            UbiChannelMetadataKey.wifi_mode -> {
                when (this.int) {
                    0 -> context.getString(R.string.Feature_mod_wifi_mode_0_Description)
                    1 -> context.getString(R.string.Feature_mod_wifi_mode_1_Description)
                    else -> toString()
                }
            }

            else  -> {
                ""
            }
        }
    }

    /**
     * Each of these flags checks the key first, so each is false on a value of any other key.
     */
    val isLEDModeFlashing get() = this.key == UbiChannelMetadataKey.led_mode && this.int == 3

    /**
     * A null or unparseable value makes int null, and null != 0 holds, so such a value counts as
     * enabled.
     */
    val isThresAccMinEnabled get() = this.key == UbiChannelMetadataKey.thres_acc_min && this.int != 0

    val isDRCEnabled get() = this.key == UbiChannelMetadataKey.fn_drc && this.int == 1

    companion object {
        /**
         * The value is null, so int and double are null while string is "null".
         */
        fun empty(key: UbiChannelMetadataKey): UbiChannelMetadataValue {
            return UbiChannelMetadataValue(key, null)
        }
    }
}
