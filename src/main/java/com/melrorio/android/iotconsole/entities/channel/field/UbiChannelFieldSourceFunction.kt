/*
 * Parses remote signature strings such as "avg(a, b)" into a function name and its parameter keys.
 * all() fetches the list and runs each entry through fromString. computeWithParams rebuilds a call
 * string with the "func_cal_" prefix, and computeFuncParamsLabelForChannel maps the parameter keys
 * to the channel's field labels.
 */
package com.melrorio.android.iotconsole.entities.channel.field

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedFields
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.utils.getVirtualFieldSourceFunctionList

data class UbiChannelFieldSourceFunction(
    val raw: String,
    val funcName: String,
    val funcParams: List<String>,
) {
    /**
     * The prefix is stripped and then added back, so it appears exactly once: "avg" and
     * "func_cal_avg" both give "func_cal_avg".
     */
    val funcNameNoPrefix get() = funcName.removePrefix("func_cal_")
    private val funcNameWithPrefix get() = "func_cal_$funcNameNoPrefix"

    fun computeWithParams(params: List<String>): String {
        // The argument count must equal the parsed parameter count. For example, with funcParams
        // [a, b], the params ["x", "y"] give "func_cal_avg(x,y)".
        if (funcParams.size != params.size) { throw UbiError.InvalidParams }
        val paramsString = params.joinToString(",")

        return "$funcNameWithPrefix($paramsString)"
    }

    fun computeFuncParamsLabelForChannel(channel: UbiChannel): List<String> {
        // Keys with no matching computed field are dropped, so the result can be shorter than
        // funcParams and lose positional alignment.
        return funcParams.mapNotNull { channel.computedFields.firstOrNull { f -> f.key == it }?.computedLabel }
    }

    companion object {
        val empty = UbiChannelFieldSourceFunction(
            "",
            "",
            emptyList()
        )

        fun all(context: Context): List<UbiChannelFieldSourceFunction> {
            val res = UbiRemoteService.singleton.getVirtualFieldSourceFunctionList(context)
            val virList = res.functions.map { this.fromString(it) }

            return virList
        }

        fun fromString(raw: String): UbiChannelFieldSourceFunction {
            val (funcName, params) = interpret(raw)
            return UbiChannelFieldSourceFunction(
                raw,
                funcName,
                params
            )
        }

        private fun interpret(raw: String): Pair<String, List<String>> {
            // find returns the first match anywhere in the string. For example, " max( a , b )"
            // gives the name "max" and the params ["a", "b"] after trimming. Empty parentheses do
            // not match.
            val regex = Regex("(?<funcName>[a-zA-Z0-9_]+\\s*)\\((?<funcParams>[a-zA-Z0-9,\\s]+)\\)")
            // When nothing matches, the result has an empty name and no params, the same as empty.
            val groups = regex.find(raw)?.groups
                ?: return Pair("", emptyList())

            val funcName = groups["funcName"]?.value?.trim()
                ?: ""
            val funcParams = groups["funcParams"]?.value?.split(",")?.map { it.trim() }
                ?: emptyList()

            return Pair(funcName, funcParams)
        }
    }
}
