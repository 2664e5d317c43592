package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.entities.rule.saveRuleOfChannel
import com.melrorio.android.iotconsole.entities.rule.computedLabel
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleAction
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun goAhead(
    loading: MutableState<Boolean>,
    stepState: MutableState<RuleEditStep>,
    pageIndexState: MutableState<Int>,
    ruleState: MutableState<UbiRuleDataForm>,
    context: Context,
    channel: UbiChannel,
    rule: UbiChannelRule,
    onRuleUpdated: () -> Unit
) {
    // Both an in-flight save and a finished one leave loading true, so extra taps after a
    // successful save do nothing.
    if (loading.value) return

    val step = stepState.value
    // Part1 only moves to Part2 and the next page; validation and saving run from Part2 on.
    if (step == RuleEditStep.Part1) {
        stepState.value = RuleEditStep.Part2
        pageIndexState.value += 1
        return
    }

    try {
        val ruleData = ruleState.value
        val actions = mutableListOf<UbiChannelRuleAction>()
        // Only actions of enabled slots count; a rule needs 1 to 5 of them.
        for ((slot, enabled) in ruleData.actionSlotsEnabled) {
            if (enabled) {
                actions += ruleData.actionSlots.value.filter { it.actionType == slot }
            }
        }
        // For example, two enabled slots holding three matching actions each give 6 and are
        // rejected. The throw lands in the catch below and is shown as an error.
        if (actions.size !in 1..5) {
            throw UbiError.RuleActionsInvalid
        }

        UbiApp.singleton.dialogEventDispatcher.showLoading()
        delay(500)

        val json = ruleState.value.asJSONObject(context, channel)
        // Saving runs on the IO dispatcher, off the main thread.
        withContext(Dispatchers.IO) {
            UbiChannelRule.saveRuleOfChannel(context, channel.channelId, rule.ruleId, json)
        }

        // An empty ruleId means the rule is new, so the create message is shown.
        if (rule.ruleId.isEmpty()) {
            UbiApp.singleton.dialogEventDispatcher.showSnack(
                context.getString(R.string.Rule_Operation_Create_Success)
            )
        } else {
            UbiApp.singleton.dialogEventDispatcher.showSnack(
                context.getString(R.string.Rule_Operation_Update_Success, rule.computedLabel(context))
            )
        }
        loading.value = true
        onRuleUpdated()
    } catch (e: Exception) {
        loading.value = false
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
