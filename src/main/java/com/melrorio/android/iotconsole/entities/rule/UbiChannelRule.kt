/*
 * Holds one rule attached to a channel: its ids, its action slots and how often they run, plus
 * optional criteria, field, range, location, status, result and timing data. Only ruleId,
 * channelId, actionFrequency and actionSlots must be given. Every other field defaults to null,
 * except frequency, which defaults to Empty.
 */
package com.melrorio.android.iotconsole.entities.rule

import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleAction
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionFrequency
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleCriteria
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleFrequncy
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleRecoverAction
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleStatus
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleType
import java.util.Date

/**
 * frequency is the only var, so it can be reassigned after construction. As a data class property,
 * it also takes part in equals and hashCode.
 */
data class UbiChannelRule(
    val ruleId: String,
    val channelId: String,

    val actionFrequency: UbiChannelRuleActionFrequency?,
    val actionSlots: List<UbiChannelRuleAction>,

    val batchId: String? = null,
    val createdAt: Date? = null,
    val criteria: UbiChannelRuleCriteria? = null,
    val field: String? = null,
    val fieldName: String? = null,
    var frequency: UbiChannelRuleFrequncy = UbiChannelRuleFrequncy.Empty,
    val frequencyValue: String? = null,
    val lastResult: String? = null,
    val lastResultTime: Date? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val rEnd: Int? = null,
    val rStart: Int? = null,
    val recoverAction: UbiChannelRuleRecoverAction? = null,
    val ruleCondition: String? = null,
    val ruleName: String? = null,
    val ruleStatus: UbiChannelRuleStatus? = null,
    val ruleType: UbiChannelRuleType? = null,

    val updatedAt: Date? = null,
    val userId: String? = null
){
    /**
     * Returns ruleId, not channelId, as the rule's identity.
     */
    fun getId(): String {
        return ruleId
    }

    /**
     * This companion is empty but lets extension functions be declared on
     * UbiChannelRule.Companion.
     */
    companion object
}
