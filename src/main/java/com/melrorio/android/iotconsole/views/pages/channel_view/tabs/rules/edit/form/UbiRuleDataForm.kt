/*
 * Holds the editable values of a channel rule form as labelled, validated Property objects and
 * flattens them into a key/value map for a request body. asJSONObject reads ruleType first and
 * uses it to pick which field, condition and frequency properties to write; the properties for
 * other rule types stay on the form but are skipped. Actions pass through actionSlotsEnabled,
 * which starts with every type set to false, so no action keys are written until a caller enables
 * some. The active period is kept as Date values but sent only as hour and minute offsets.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.USB
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleAction
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionFrequency
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionFrequencyPickerOption
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleCriteria
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleCriteriaPickerOption
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleFrequncy
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleRecoverAction
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleType
import com.melrorio.android.iotconsole.entities.rule.enum_.All
import com.melrorio.android.iotconsole.entities.rule.enum_.all
import com.melrorio.android.iotconsole.entities.rule.enum_.key
import com.melrorio.android.iotconsole.entities.rule.enum_.label
import com.melrorio.android.iotconsole.extensions.endOfDay
import com.melrorio.android.iotconsole.extensions.hour
import com.melrorio.android.iotconsole.extensions.hoursToMinutes
import com.melrorio.android.iotconsole.extensions.minute
import com.melrorio.android.iotconsole.extensions.minutesToSeconds
import com.melrorio.android.iotconsole.extensions.startOfDay
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.base.UbiDataForm
import java.util.Date

class UbiRuleDataForm: UbiDataForm(){

    var ruleType = Property(
        value = UbiChannelRuleType.NUMERIC,
        label = 0
    )

    /**
     * Validator rejects names of 100 or more characters; an empty name passes this check.
     */
    var ruleName = Property(
        value = "",
        label = R.string.Rule_Name,
        validator = {input ->
            if(input.count() >= 100){
                throw UbiError.InvalidInput
            }
        }
    )

    var fieldOptions: List<UbiChannelField> = listOf()
    /**
     * Valid only once a field other than the UbiChannelField.empty() placeholder is chosen,
     * compared with ==; fieldOptions holds the choices and is not read by this class.
     */
    var fieldForNumeric = Property(
        value = UbiChannelField.empty(),
        label = R.string.Rule_Field,
        validator = {input ->
            if(input == UbiChannelField.empty()){
                throw UbiError.InvalidInput
            }
        }
    )
    var fieldForFieldNoDataCheck = Property(
        value = UbiChannelField.empty(),
        label = R.string.Rule_Field,
        validator = {input ->
            if(input == UbiChannelField.empty()){
                throw UbiError.InvalidInput
            }
        }
    )
    /**
     * Starts as String.USB and only an empty string is rejected; asJSONObject lowercases it before
     * sending.
     */
    var fieldForStatusField = Property(
        value = String.USB,
        label = R.string.Rule_Field,
        validator = {input ->
            if(input.isEmpty()){
                throw UbiError.InvalidInput
            }
        }
    )

    var criteria = Property(value = UbiChannelRuleCriteria.GT, label = R.string.Rule_Criteria)
    var ruleCriteriaOptions: List<UbiChannelRuleCriteria> = UbiChannelRuleCriteria.all
    /**
     * Same criteria as ruleCriteriaOptions, each wrapped as a picker option with its key and
     * label.
     */
    var ruleCriteriaOptions2 = UbiChannelRuleCriteria.all.map {UbiChannelRuleCriteriaPickerOption(
        it,
        it.key,
        it.label
    )  }

    /**
     * Kept as text; valid only at 1 to 19 characters that parse as a Double, so "12.5" passes
     * while "" and "abc" fail.
     */
    var ruleCondition = Property(value = "", label = R.string.Rule_Condition, validator = {input ->
        if(input.count() <= 0 || input.count() >= 20){
            throw UbiError.InvalidInput
        }
        try {
            input.toDouble()
        } catch (e: Exception) {
            throw UbiError.InvalidInput
        }
    })

    var actionFrequency = Property(value = UbiChannelRuleActionFrequency.CHANGE_ONLY, label = R.string.Rule_ActionFrequency)


    var ruleActionFrequencyOptions: List<UbiChannelRuleActionFrequency> = UbiChannelRuleActionFrequency.All
    var ruleActionFrequencyOptions2 = UbiChannelRuleActionFrequency.All.map {UbiChannelRuleActionFrequencyPickerOption(
        it,
        it.key,
        it.label
    )  }

    /**
     * Holds every possible action; actionSlotsEnabled decides per type which of them are sent.
     */
    var actionSlots = Property(value = UbiChannelRuleAction.all, label = R.string.Rule_Actions)
    /**
     * Must be declared before the initializer below fills it, because property initializers run in
     * declaration order.
     */
    var ret: MutableMap<UbiChannelRuleActionType, Boolean> = mutableMapOf()

    // Every action type starts out disabled.
    var a: Unit = UbiChannelRuleActionType.entries.forEach {
        ret[it] = false
    }
    /**
     * Same map object as ret, only typed read-only, so writes made through ret show up here.
     */
    var actionSlotsEnabled: Map<UbiChannelRuleActionType, Boolean> = ret

    /**
     * Valid only when the text parses as an Int, so an empty value fails; asJSONObject converts it
     * with minutesToSeconds.
     */
    var frequencyForNumeric = Property(value = "", label = R.string.Rule_FrequencyForNumeric, description = R.string.Rule_FrequencyForNumeric_Description, validator = {input ->
        try {
            input.toInt()
        } catch (e: Exception) {
            throw UbiError.InvalidInput
        }
    })

    /**
     * When the frequency's value is null, the safe call skips toInt and the validator passes.
     */
    var frequencyForNoDataCheck = Property<UbiChannelRuleFrequncy>(value = UbiChannelRuleFrequncy.Empty, label = R.string.Rule_FrequencyForNoDataCheck, validator = {input ->
        try {
            input.value?.toInt()
        } catch (e: Exception) {
            throw UbiError.InvalidInput
        }
    })

    var frequencyForFieldNoDataCheck = Property<UbiChannelRuleFrequncy>(value = UbiChannelRuleFrequncy.Empty, label = R.string.Rule_FrequencyForFieldNoDataCheck, validator = {input ->
        try {
            input.value?.toInt()
        } catch (e: Exception) {
            throw UbiError.InvalidInput
        }
    })

    var rStartEndEnabled = Property(value = false, label = R.string.Rule_ActivePeriod)

    /**
     * Both defaults come from the time of construction; only the hour and minute reach the output.
     */
    var rStart = Property(value = Date().startOfDay, label = R.string.Rule_ActivePeriod_Start)

    var rEnd = Property(value = Date().endOfDay, label = R.string.Rule_ActivePeriod_End)

    var recoverAction = Property(value = false, label = R.string.Rule_RecoverAction, description = R.string.Rule_RecoverAction_Description)

    companion object{
        // Builds a new form on each access, so callers never share one instance's state.
        val empty: UbiRuleDataForm get() = UbiRuleDataForm()
    }

    fun asJSONObject(context: Context, channel: UbiChannel): Map<String, Any>{
        val obj = mutableMapOf<String, Any>()

        obj["rule_type"] = ruleType.value.rawValue
        obj["rule_name"] = ruleName.value

        // STATUS_FIELD writes under "rule_condition", while the other types use "condition".
        if(ruleType.value == UbiChannelRuleType.STATUS_FIELD){
            obj["rule_condition"] = ruleCondition.value
        }else if(ruleType.value == UbiChannelRuleType.NUMERIC && !criteria.value.isRequiredPresetOnly(context, channel, fieldForNumeric.value)){
            val number = ruleCondition.value.toDouble()
            obj["condition"] = fieldForNumeric.value.unit.reverseTransformedValue(number)
        }else{
            obj["condition"] = ruleCondition.value
        }
        obj["action_frequency"] = actionFrequency.value.rawValue

        var lastError: Exception? = null
        // Only one of these branches sets "frequency"; STATUS_FIELD writes no frequency key.
        if(ruleType.value == UbiChannelRuleType.NUMERIC){
            try {
                obj["frequency"] = frequencyForNumeric.value.toInt().minutesToSeconds
            } catch (e: Exception) {
                lastError = e
            }
        }else if(ruleType.value == UbiChannelRuleType.NO_DATA_CHECK){
            // The stored value is parsed again with fromString; if the result has a null value, no
            // frequency key is written.
            val frequency = UbiChannelRuleFrequncy.fromString(frequencyForNoDataCheck.value.value)
            frequency.value?.let {
                try {
                    obj["frequency"] = it.toInt()
                } catch (e: Exception) {
                    lastError = e
                }
            }
        }else if(ruleType.value == UbiChannelRuleType.FIELD_NO_DATA_CHECK){
            val frequency = UbiChannelRuleFrequncy.fromString(frequencyForFieldNoDataCheck.value.value)
            frequency.value?.let {
                try {
                    obj["frequency"] = it.toInt()
                } catch (e: Exception) {
                    lastError = e
                }
            }
        }
        // The Boolean switch is turned into the rule's recover-action raw value.
        obj["recover_action"] = UbiChannelRuleRecoverAction.FromBool(recoverAction.value).rawValue
        // Sent as minutes from midnight, built from the hour and minute only.
        obj["r_start"] =  rStart.value.hour.hoursToMinutes + rStart.value.minute
        // An end time of midnight means the end of the day.
        obj["r_end"] = if((rEnd.value.hour.hoursToMinutes + rEnd.value.minute) == 0){
            24.hoursToMinutes
        }else{
            rEnd.value.hour.hoursToMinutes + rEnd.value.minute
        }

        // NO_DATA_CHECK applies to the whole channel, so it writes no "field" key.
        when (ruleType.value) {
            UbiChannelRuleType.NUMERIC -> {
                obj["field"] = fieldForNumeric.value.key
            }
            UbiChannelRuleType.NO_DATA_CHECK -> {
            }
            UbiChannelRuleType.FIELD_NO_DATA_CHECK -> {
                obj["field"] = fieldForFieldNoDataCheck.value.key
            }
            UbiChannelRuleType.STATUS_FIELD -> {
                obj["field"] = fieldForStatusField.value.lowercase()
            }
        }
        // Written for every rule type, including those with no numeric comparison.
        obj["criteria"] = criteria.value.rawValue

        // Order follows the iteration of actionSlotsEnabled, which is the insertion order of
        // ActionType entries for the default map, then the order of actionSlots; each enabled type
        // adds all of its matching actions.
        val enabledActions = mutableListOf<UbiChannelRuleAction>()
        actionSlotsEnabled.entries.forEach{entry ->
            val actionType = entry.key
            if(entry.value){
                actionSlots.value.forEach { action ->
                    if(action.actionType == actionType){
                        enabledActions.add(action)
                    }
                }
            }
        }

        // The first action's keys carry no number suffix; later ones are numbered from 2.
        enabledActions.forEachIndexed { index:Int, action: UbiChannelRuleAction ->
            val x = if(index + 1 == 1) "" else (index + 1).toString()
            // With three enabled actions the keys become action_type, action_type2 and
            // action_type3, and likewise for the value and sub-value keys.
            val actionTypeKey = "action_type${x}"
            val actionValueKey = "action_value${x}"
            val actionSubValueKey = "action_sub_value${x}"
            obj[actionTypeKey] = action.actionType.rawValue
            // A missing action value or sub-value is sent as an empty string, so every numbered
            // key is present.
            obj[actionValueKey] = action.actionValue.string ?: ""
            obj[actionSubValueKey] = action.actionSubValue.string ?: ""
        }

        return obj
    }
}
