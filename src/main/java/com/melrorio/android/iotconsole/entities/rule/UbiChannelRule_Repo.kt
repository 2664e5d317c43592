/*
 * Connects UbiChannelRule to the remote service: every function forwards to
 * UbiRemoteService.singleton with the caller's Context and the channel and rule ids. Reads pass
 * the response through the parsers in UbiChannelRule_Helper, while writes send the instance's own
 * ids or the given payload and return nothing. The two list filters split an already fetched list
 * into default and user rules.
 */
package com.melrorio.android.iotconsole.entities.rule

import android.content.Context
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleStatus
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.rule.deleteRuleOfChannel
import com.melrorio.android.iotconsole.services.remote.rule.getRuleOfChannel
import com.melrorio.android.iotconsole.services.remote.rule.listRulesOfChannel
import com.melrorio.android.iotconsole.services.remote.rule.saveRuleOfChannel as saveRuleOfChannelRemote
import com.melrorio.android.iotconsole.services.remote.rule.toggleRuleStatusOfChannel
import org.json.JSONException
import java.io.IOException

/**
 * Entries that fail to parse are left out through fromJSONArray, whereas GetRule throws
 * MalformedJSONData for a bad rule.
 */
fun UbiChannelRule.Companion.All(context: Context, channelId: String): List<UbiChannelRule> {
    val response = UbiRemoteService.singleton.listRulesOfChannel(context, channelId)
    return UbiChannelRule.fromJSONArray(response.rules)
}

@Throws(UbiError.InvalidURL::class, UbiError.MalformedJSONData::class, IOException::class)
fun UbiChannelRule.Companion.GetRule(context: Context, channelId: String, ruleId: String): UbiChannelRule {
    val response = UbiRemoteService.singleton.getRuleOfChannel(context, channelId, ruleId)
    return UbiChannelRule.fromJSONObject(response.rule)
}

fun UbiChannelRule.Companion.saveRuleOfChannel(context: Context, channelId: String, ruleId: String?, payload: Map<String, Any>) {
    UbiRemoteService.singleton.saveRuleOfChannelRemote(context, channelId, ruleId, payload)
}

@Throws(UbiError.InvalidURL::class, IOException::class, JSONException::class)
fun UbiChannelRule.toggle(context: Context, status: UbiChannelRuleStatus) {
    // The status is sent as its rawValue under rule_status; this function does not change the
    // local instance's fields.
    UbiRemoteService.singleton.toggleRuleStatusOfChannel(context, channelId, ruleId, mutableMapOf("rule_status" to status.rawValue))
}

fun UbiChannelRule.delete(context: Context) {
    UbiRemoteService.singleton.deleteRuleOfChannel(context, channelId, ruleId)
}

/**
 * getDefaultRules and getUserRules split on the same flag, so each rule lands in exactly one list,
 * in original order.
 */
fun List<UbiChannelRule>.getDefaultRules(): List<UbiChannelRule> {
    return this.filter { it.isDefaultRule() }
}

fun List<UbiChannelRule>.getUserRules(): List<UbiChannelRule> {
    return this.filter { !it.isDefaultRule() }
}
