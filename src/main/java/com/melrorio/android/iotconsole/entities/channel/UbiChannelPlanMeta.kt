/*
 * Models one channel plan from a JSON response, with every field nullable so a missing value
 * differs from zero. fromJSONArray hands each object element to fromJSONObject, and computedLabel
 * turns the plan code into display text, using a localized string only for free plans.
 */
package com.melrorio.android.iotconsole.entities.channel

import android.content.Context
import com.melrorio.android.iotconsole.R
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

data class UbiChannelPlanMeta(
    val allow_channel_fields: Int?,
    val allow_downgrade_from:String?,
    val allow_upgrade_from:String?,
    val cycle:Int?,
    val full_dump_limit:Int?,
    val plan_code:String?,
    val plan_desp:String?,
    val plan_name:String?,
    val plan_status:String?,
    val price:Double?,
    val size_in:Int?,
    val size_out:Int?,
    val size_storage:Int?
) {

    /**
     * Example: "melrorio_pro" gives "PRO", "Gold" gives "GOLD", and both "melrorio_free" and
     * "PLUS_FREE" give the free label, since the suffix test ignores case.
     */
    fun computedLabel(context: Context): String {
        return if (plan_code != null) {
            // Order matters: "melrorio_free" hits the free label first, before any prefix stripping.
            when {
                "_free$".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(plan_code) -> {
                    context.getString(R.string.Channel_Plan_Free)
                }
                "^melrorio_".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(plan_code) -> {
                    "^melrorio_".toRegex(RegexOption.IGNORE_CASE).replace(plan_code,"").uppercase(
                        Locale.ROOT)
                }
                else -> {
                    plan_code.uppercase(Locale.ROOT)
                }
            }
        } else {
            "N/A"
        }
    }

    companion object {
        /**
         * A getter, so each access builds a new all-null instance, whose computedLabel is "N/A".
         */
        val empty get() = UbiChannelPlanMeta(
            allow_channel_fields = null,
            allow_downgrade_from = null,
            allow_upgrade_from = null,
            cycle = null,
            full_dump_limit = null,
            plan_code = null,
            plan_desp = null,
            plan_name = null,
            plan_status = null,
            price = null,
            size_in = null,
            size_out = null,
            size_storage = null
        )

        /**
         * String fields use optString, which returns an empty string rather than null for a
         * missing key. full_dump_limit uses optInt without a has check, so it is 0 when absent,
         * while the other numbers stay null. allow_channel_fields is read from the key
         * "allow_channel_field".
         */
        fun fromJSONObject(obj: JSONObject): UbiChannelPlanMeta {
            return UbiChannelPlanMeta(
                allow_channel_fields = if (obj.has("allow_channel_field")) obj.optInt("allow_channel_field") else null,
                allow_downgrade_from = obj.optString("allow_downgrade_from"),
                allow_upgrade_from = obj.optString("allow_upgrade_from"),
                cycle = if(obj.has("cycle")) obj.optInt("cycle") else null,
                full_dump_limit = obj.optInt("full_dump_limit"),
                plan_code = obj.optString("plan_code"),
                plan_desp = obj.optString("plan_desp"),
                plan_name = obj.optString("plan_name"),
                plan_status = obj.optString("plan_status"),
                price = if(obj.has("price")) obj.optDouble("price") else null,
                size_in = if(obj.has("size_in")) obj.optInt("size_in") else null,
                size_out = if(obj.has("size_out")) obj.optInt("size_out") else null,
                size_storage = if(obj.has("size_storage")) obj.optInt("size_storage") else null
            )
        }

        fun fromJSONArray(array: JSONArray): List<UbiChannelPlanMeta> {

            val obj = arrayListOf<UbiChannelPlanMeta>()

            // Elements that are not JSON objects, such as nulls or numbers, are skipped, so the
            // result can be shorter than the array.
            for (i in 0 until array.length()) {
                val element = array.get(i)
                if (element is JSONObject) {
                    obj.add(fromJSONObject(element))
                }
            }

            return obj.toList()
        }
    }
}
