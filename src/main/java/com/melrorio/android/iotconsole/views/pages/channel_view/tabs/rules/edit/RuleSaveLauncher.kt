/*
 * Wraps a save action as a no-argument function: invoking it launches a coroutine in the given
 * scope that passes the page's mutable states, context, channel and rule to goAhead. The states
 * are shared with the caller, so anything goAhead writes into them is seen by whoever holds them.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements () -> Unit so an instance can be passed wherever a plain click callback is expected.
 */
internal class RuleSaveLauncher(
    private val scope: CoroutineScope,
    private val channel: UbiChannel?,
    private val rule: UbiChannelRule?,

    private val context: Context,
    private val onNavigateBack: () -> Unit,
    private val navigateUpTriggered: MutableState<Boolean>,
    private val currentStep: MutableState<RuleEditStep>,
    private val reloadCounter: MutableState<Int>,
    private val ruleDataForm: MutableState<UbiRuleDataForm>,
) : (() -> Unit) {

    override fun invoke() {
        // Returns at once; the null check and goAhead run later inside the coroutine.
        scope.launch {
            // Proceeds only when both the channel and the rule are loaded
            if (channel != null && rule != null) {
                // Arguments are renamed here: navigateUpTriggered goes in as loading,
                // reloadCounter as pageIndexState, and onNavigateBack as onRuleUpdated.
                goAhead(
                    loading = navigateUpTriggered,
                    stepState = currentStep,
                    pageIndexState = reloadCounter,
                    ruleState = ruleDataForm,
                    context = context,
                    channel = channel,
                    rule = rule,
                    onRuleUpdated = onNavigateBack
                )
            }
        }
    }

}
