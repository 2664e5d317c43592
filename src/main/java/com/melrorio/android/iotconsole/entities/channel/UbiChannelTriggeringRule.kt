package com.melrorio.android.iotconsole.entities.channel

import com.melrorio.android.iotconsole.extensions.iterator
import com.melrorio.android.iotconsole.services.utils.UbiParseDate

import java.util.ArrayList
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

data class UbiChannelTriggeringRule(
    val channelId: String?,
    val ruleId: String?,
    val ruleType: String?,
    val lastResult: String?,
    val lastResultTime: Date?,
    val ruleName: String?
) {
    companion object {
        /**
         * One shared instance with every field null.
         */
        private val Empty = UbiChannelTriggeringRule(null, null, null, null, null, null)
        fun getEmpty() = Empty

        fun FromRawArray(jsonArr: JSONArray): List<UbiChannelTriggeringRule> {
            val list = ArrayList<UbiChannelTriggeringRule>()
            for (item in jsonArr.iterator<Any>()) {
                // A non-object element throws here, and nothing from the array is returned.
                list.add(FromRaw(item as JSONObject))
            }
            return list
        }

        fun FromRaw(json: JSONObject): UbiChannelTriggeringRule {
            // JSONObject.get throws when a key is absent, so a missing field fails the whole
            // parse; "as?" only turns a present non-string value into null. last_result_time is
            // a date string and is parsed like the other dates.
            return UbiChannelTriggeringRule(
                json["channel_id"] as? String,
                json["rule_id"] as? String,
                json["rule_type"] as? String,
                json["last_result"] as? String,
                (json["last_result_time"] as? String)?.let { UbiParseDate(it) },
                json["rule_name"] as? String
            )
        }
    }
}
