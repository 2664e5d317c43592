/*
 * Turns server JSON into UbiChannelRule values and supplies a blank placeholder rule.
 * fromJSONObject reads each key, maps coded strings through the rule enums, collects up to five
 * numbered actions and parses three timestamps. fromJSONArray runs it on each element and drops
 * whatever fails. Only rule_id and channel_id are required; other keys fall back to org.json
 * defaults, so a sparse object still yields a rule.
 */
package com.melrorio.android.iotconsole.entities.rule

import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleAction
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionFrequency
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleCriteria
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleFrequncy
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleRecoverAction
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleStatus
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleType
import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.utils.UbiParseDate
import org.json.JSONArray
import org.json.JSONObject

@Throws(UbiError.MalformedJSONData::class)
fun UbiChannelRule.Companion.fromJSONObject(raw: JSONObject): UbiChannelRule {
    // With a null fallback, optString returns null for a missing key, which becomes
    // MalformedJSONData; the two ids are the only fields that can reject the object.
    val ruleId = raw.optString("rule_id", null) ?: throw UbiError.MalformedJSONData("rule_id error")
    val channelId = raw.optString("channel_id", null) ?: throw UbiError.MalformedJSONData("channel_id error")
    val ruleName = raw.optString("rule_name")
    // Keys read without a fallback give "" when absent, and that empty string is passed to
    // fromValue as is.
    val frequency = UbiChannelRuleActionFrequency.fromValue(raw.optString("action_frequency"))
    val ruleStatus = UbiChannelRuleStatus.fromValue(raw.optString("rule_status"))
    val ruleType = UbiChannelRuleType.fromValue(raw.optString("rule_type"))
    val actions = mutableListOf<UbiChannelRuleAction>()

    // Up to five actions; the first one's keys have no numeric suffix
    (1..5).forEach { index ->
        val suffix = if (index == 1) { "" } else { index.toString() }
        // For index 1 the keys are action_type, action_value and action_sub_value; for index 3
        // they are action_type3, action_value3 and action_sub_value3.
        val typeId = "action_type$suffix"
        val valueId = "action_value$suffix"
        val subvalueId = "action_sub_value$suffix"
        // An action is appended only when fromValue gives a non-null type, so empty slots are
        // skipped and order is kept: types in slots 1 and 4 give a two-element list.
        UbiChannelRuleActionType.fromValue(raw.optString(typeId))?.also { type ->
            val valRaw = raw.optString(valueId)
            val value = UbiChannelRuleAction.ActionValue(valRaw)
            val subValRaw = raw.optString(subvalueId)
            val subvalue = UbiChannelRuleAction.ActionSubValue(subValRaw)
            actions += UbiChannelRuleAction(type, value, subvalue)
        }
    }

    val batchId = raw.optString("batch_id")
    // The date is parsed only when tryGet yields a String; any other value leaves createdAt null.
    val createdAt = (raw.tryGet("created_at") as? String)?.let { UbiParseDate(it) }
    val criteria: UbiChannelRuleCriteria? =
        UbiChannelRuleCriteria.fromValue(raw.optString("criteria"))
    val field = raw.optString("field")
    val fieldName = raw.optString("field_name")
    val frequency_ = UbiChannelRuleFrequncy.fromString(raw.optString("frequency"))
    val frequencyParam = raw.optString("frequency_value")
    val lastResult = raw.optString("last_result")
    val lastResultAt = (raw.tryGet("last_result_time") as? String)?.let { UbiParseDate(it) }
    // optDouble gives NaN for a missing or non-numeric key, so an absent location is NaN, not
    // null.
    val latitude = raw.optDouble("latitude")
    val longitude = raw.optDouble("longitude")
    // r_end becomes rightValue and r_start becomes leftValue; optInt gives 0 when either is
    // missing.
    val rightValue = raw.optInt("r_end")
    val leftValue = raw.optInt("r_start")
    val recoverAction = UbiChannelRuleRecoverAction.fromValue(raw.optString("recover_action"))
    val ruleCondition = raw.optString("rule_condition")
    val updatedAt = (raw.tryGet("updated_at") as? String)?.let { UbiParseDate(it) }
    val userId = raw.optString("user_id")

    return UbiChannelRule(
        ruleId,
        channelId,
        frequency,
        actions.toList(),
        batchId,
        createdAt,
        criteria,
        field,
        fieldName,
        frequency_,
        frequencyParam,
        lastResult,
        lastResultAt,
        latitude,
        longitude,
        rightValue,
        leftValue,
        recoverAction,
        ruleCondition,
        ruleName,
        ruleStatus,
        ruleType,
        updatedAt,
        userId
    )
}

fun UbiChannelRule.Companion.fromJSONArray(jsonArray: JSONArray): List<UbiChannelRule> {
    // Non-object elements and objects that throw are dropped, so the result can be shorter than
    // the array but keeps its order: three objects with the second missing rule_id give two rules.
    return (0 until jsonArray.length()).map { index ->
        jsonArray.optJSONObject(index)?.let {
            try {
                UbiChannelRule.fromJSONObject(it)
            } catch (error: Exception) {
                null
            }
        }
    }.filterNotNull()
}

val UbiChannelRule.Companion.Empty: UbiChannelRule
    get() {
        // Each read builds a new instance with empty ids, null action frequency and no actions;
        // the other properties take the constructor's defaults.
        return UbiChannelRule(
            "",
            "",
            null,
            emptyList()
        )
    }
