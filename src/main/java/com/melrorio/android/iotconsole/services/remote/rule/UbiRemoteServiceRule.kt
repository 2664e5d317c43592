/*
 * Builds and sends the HTTP requests for a channel's rules: listing, reading, status toggling,
 * deleting and saving. Each function asks the current server for a service URL built with
 * UbiRemoteService.TOKEN and rejects it if isValidURL fails. It then opens an HttpURLConnection,
 * sets the method and a JSON Accept header, and passes the connection to ubiSessionForRequest. The
 * raw response goes through CheckHttpStatusCode before it is wrapped in the matching
 * UbiRemoteServiceResponse type, and only the toggle and save calls send a UTF-8 JSON body.
 */
package com.melrorio.android.iotconsole.services.remote.rule

import android.content.Context
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.extensions.ubiSessionForRequest
import com.melrorio.android.iotconsole.extensions.string.isValidURL
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.CheckHttpStatusCode
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.UbiRemoteServiceResponse
import com.melrorio.android.iotconsole.services.utils.ULog
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** ==============================================
 *
 * Rule
 *
 */
fun UbiRemoteService.listRulesOfChannel (
    context: Context,
    channelId: String
): UbiRemoteServiceResponse.ListRulesOfChannel {
    ULog("Requesting listRulesOfChannel...")
    val urlString = UbiServer.current(context)
        .makeServiceUrl("channels/$channelId/rules", UbiRemoteService.TOKEN)
    // The check runs before URL(...) and openConnection, so a string that fails isValidURL throws
    // UbiError.InvalidURL without opening a connection.
    if (urlString.isValidURL() == false) throw UbiError.InvalidURL

    ULog("Requesting listRulesOfChannel..." + urlString)
    val url = URL(urlString)
    val connection = url.openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.setRequestProperty("Accept", "application/json")

    val response = connection.ubiSessionForRequest(connection)
    this.CheckHttpStatusCode(
        connection = connection,
        url = url,
        response = response
    )
    return UbiRemoteServiceResponse.ListRulesOfChannel(
        raw = response
    )
}

/**
 * Follows the same steps as listRulesOfChannel, addressed to one rule; deleteRuleOfChannel and the
 * update branch of saveRuleOfChannel reuse the same per-rule path.
 */
fun UbiRemoteService.getRuleOfChannel (
    context: Context,
    channelId: String,
    ruleId: String
): UbiRemoteServiceResponse.GetRuleOfChannel {
    ULog("Requesting getRule...")
    val urlString = UbiServer.current(context)
        .makeServiceUrl("channels/$channelId/rules/$ruleId", UbiRemoteService.TOKEN)
    if (urlString.isValidURL() == false) throw UbiError.InvalidURL

    ULog("Requesting getRule..." + urlString)
    val url = URL(urlString)
    val connection = url.openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.setRequestProperty("Accept", "application/json")

    val response = connection.ubiSessionForRequest(connection)
    this.CheckHttpStatusCode(
        connection = connection,
        url = url,
        response = response
    )
    return UbiRemoteServiceResponse.GetRuleOfChannel(
        raw = response
    )
}

/**
 * Sends a PUT to the rule's rule_status sub-path with the map as a flat JSON object of string
 * values; for example, mapOf("a" to "1") becomes {"a":"1"}.
 */
fun UbiRemoteService.toggleRuleStatusOfChannel (
    context: Context,
    channelId: String,
    ruleId: String,
    map: Map<String, String>
): UbiRemoteServiceResponse.ToggleRuleStatusOfChannel {
    ULog("Requesting toggleRuleStatusOfChannel...")
    val urlString = UbiServer.current(context)
        .makeServiceUrl("channels/$channelId/rules/$ruleId/rule_status", UbiRemoteService.TOKEN)
    if (urlString.isValidURL() == false) throw UbiError.InvalidURL

    ULog("Requesting toggleRuleStatusOfChannel..." + urlString)
    val url = URL(urlString)
    val connection = url.openConnection() as HttpURLConnection
    connection.requestMethod = "PUT"
    connection.setRequestProperty("Accept", "application/json")

    val json = JSONObject()
    // Each key comes from the map itself, so the lookup returns its String value and every entry
    // is copied; an empty map sends {}.
    map.keys.forEach { itemKey ->
        json.put(itemKey, map[itemKey])
    }
    val requestData = json.toString().toByteArray(Charsets.UTF_8)

    // Unlike the GET and DELETE calls, this call passes the encoded body as the second argument to
    // ubiSessionForRequest.
    val response = connection.ubiSessionForRequest(connection, requestData)
    this.CheckHttpStatusCode(
        connection = connection,
        url = url,
        response = response
    )
    return UbiRemoteServiceResponse.ToggleRuleStatusOfChannel(
        raw = response
    )
}

/**
 * Sends a DELETE to the per-rule path with no body.
 */
fun UbiRemoteService.deleteRuleOfChannel (
    context: Context,
    channelId: String,
    ruleId: String
): UbiRemoteServiceResponse.DeleteRuleOfChannel {
    ULog("Requesting DeleteRuleOfChannel ...")
    val urlString = UbiServer.current(context)
        .makeServiceUrl("channels/$channelId/rules/$ruleId", UbiRemoteService.TOKEN)
    if (urlString.isValidURL() == false) throw UbiError.InvalidURL

    ULog("Requesting DeleteRuleOfChannel ..." + urlString)
    val url = URL(urlString)
    val connection = url.openConnection() as HttpURLConnection
    connection.requestMethod = "DELETE"
    connection.setRequestProperty("Accept", "application/json")

    val response = connection.ubiSessionForRequest(connection)
    this.CheckHttpStatusCode(
        connection = connection,
        url = url,
        response = response
    )
    return UbiRemoteServiceResponse.DeleteRuleOfChannel(
        raw = response
    )
}

/**
 * A null or empty ruleId selects the collection path channels/{channelId}/rules, and any other
 * value selects the per-rule path.
 */
fun UbiRemoteService.saveRuleOfChannel (
    context: Context,
    channelId: String,
    ruleId: String?,
    map: Map<String, Any>
): UbiRemoteServiceResponse.SaveRuleOfChannel {
    ULog("Requesting saveRuleOfChannel ...")
    val urlString = if (!ruleId.isNullOrEmpty()) {
        UbiServer.current(context)
            .makeServiceUrl("channels/$channelId/rules/$ruleId", UbiRemoteService.TOKEN)
    } else {
        UbiServer.current(context)
            .makeServiceUrl("channels/$channelId/rules", UbiRemoteService.TOKEN)
    }
    if (urlString.isValidURL() == false) throw UbiError.InvalidURL

    ULog("Requesting saveRuleOfChannel ..." + urlString)
    val url = URL(urlString)
    val connection = url.openConnection() as HttpURLConnection
    // An existing rule is updated, a new one is created
    connection.requestMethod = if (!ruleId.isNullOrEmpty()) "PUT" else "POST"
    connection.setRequestProperty("Accept", "application/json")

    // An empty-string value becomes put(key, null), which removes any mapping, so that field is
    // left out of the body; non-String values pass through unchanged.
    val json = JSONObject()
    for (requestKey_1 in map.keys) {
        val requestValue_1 = map[requestKey_1] // Any?
        // The prefix match is case-sensitive, and the partner key drops every "sub_", so
        // "action_sub_value" pairs with "action_value". An empty sub value is left out only when
        // its partner is also empty, not a String, or absent; for example, action_sub_value ""
        // with action_value "on" is still sent as "".
        if (requestKey_1.startsWith("action_sub_value", false)) {
            val tempKey = requestKey_1.replace("sub_", "")
            val tempValue = map[tempKey]
            val tempValueString = if (tempValue is String) tempValue else ""
            if (requestValue_1 == "" && tempValueString == "") {
                json.put(requestKey_1, null)
            } else {
                json.put(requestKey_1, requestValue_1)
            }
        } else {
            if (requestValue_1 == "") {
                json.put(requestKey_1, null)
            } else {
                json.put(requestKey_1, requestValue_1)
            }
        }
    }
    val jsonString = json.toString()
    val requestData = jsonString.toByteArray(Charsets.UTF_8)

    val response = connection.ubiSessionForRequest(connection, requestData)
    this.CheckHttpStatusCode(
        connection = connection,
        url = url,
        response = response
    )
    return UbiRemoteServiceResponse.SaveRuleOfChannel(
        raw = response
    )
}
