/*
 * Turns a rule-edit continue step into a plain no-argument callback: invoking it launches a
 * coroutine in the given scope, which passes the page's Compose states, context, channel and rule
 * to goAhead.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchGoAheadAction(
    private val scope: CoroutineScope,
    private val rule: UbiChannelRule?,
    private val context: Context,
    private val channel: UbiChannel,
    private val onNavigateBack: () -> Unit,
    private val navigateUpTriggered: MutableState<Boolean>,
    private val currentStep: MutableState<RuleEditStep>,
    private val reloadCounter: MutableState<Int>,
    private val ruleDataForm: MutableState<UbiRuleDataForm>,
): () -> Unit {
    override fun invoke() {
        // invoke returns before goAhead runs, so callers see none of its effects on return.
        scope.launch {
            // With a null rule the coroutine still starts but does nothing.
            rule?.let {
                // reloadCounter goes in as pageIndexState, navigateUpTriggered as loading, and
                // onNavigateBack as onRuleUpdated.
                goAhead(
                    loading = navigateUpTriggered,
                    stepState = currentStep,
                    pageIndexState = reloadCounter,
                    ruleState = ruleDataForm,
                    context = context,
                    channel = channel,
                    onRuleUpdated = onNavigateBack,
                    rule = it
                )
            }
        }
    }
}
