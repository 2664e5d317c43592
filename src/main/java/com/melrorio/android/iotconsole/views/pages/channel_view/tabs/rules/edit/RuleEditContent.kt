/*
 * Renders the rule editor as a two-step flow picked by currentStep, and shows a loading
 * placeholder while channel is null. The caller owns every piece of state and passes it in as
 * State or MutableState holders, so writes made by the step views or their callbacks recompose
 * this content. Part1's continue callback hands the same step, form, counter and navigation
 * holders to LaunchGoAheadAction. Part2 also gets the four provider states. The four provider
 * modifiers run after the column on every composition, whatever the step or channel.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.components.ubi_channel_action_provider.UbiChannelActionProviderModifier
import com.melrorio.android.iotconsole.components.ubi_channel_action_provider.UbiChannelActionProviderState
import com.melrorio.android.iotconsole.components.ubi_emails_provider.UbiEmailsWithTemplateProviderModifier
import com.melrorio.android.iotconsole.components.ubi_emails_provider.UbiEmailsWithTemplateProviderState
import com.melrorio.android.iotconsole.components.ubi_line_push_provider.UbiLinePushProviderModifier
import com.melrorio.android.iotconsole.components.ubi_line_push_provider.UbiLinePushProviderState
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.UbiMobilesProviderModifier
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.UbiMobilesProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.flows.RuleEdit_Part1
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; each constructor holder is shared with the caller and with the step
 * views it builds, so a new instance over the same holders renders the same screen.
 */
class RuleEditContent(
    private val channel: UbiChannel?,
    private val currentStep: MutableState<RuleEditStep>,
    private val ruleDataForm: MutableState<UbiRuleDataForm>,
    private val scope: CoroutineScope,
    private val rule: UbiChannelRule,
    private val context: Context,
    private val onNavigateBack: () -> Unit,
    private val navigateUpTriggered: MutableState<Boolean>,
    private val reloadCounter: MutableState<Int>,
    private val emailsWithTemplateProviderState: State<UbiEmailsWithTemplateProviderState>,
    private val mobilesProviderState: State<UbiMobilesProviderState>,
    private val linePushProviderState: State<UbiLinePushProviderState>,
    private val channelActionProviderState: State<UbiChannelActionProviderState>
) {

    /**
     * Reading currentStep.value, ruleDataForm.value and the provider state values here subscribes
     * this composable, so a change to any of them recomposes it.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A null channel means the editor waits; neither step renders, but the provider
            // modifiers below still run.
            if (channel != null) {
                // Step values other than Part1 and Part2 fall into the empty else branch, so the
                // column renders nothing.
                when (currentStep.value) {
                    RuleEditStep.Part1 -> {
                        RuleEdit_Part1(
                            channel = channel,
                            dataForm = ruleDataForm.value
                        ) {
                            // Builds a fresh LaunchGoAheadAction on each continue and invokes it
                            // at once, giving it the step, form and counter holders it may change.
                            LaunchGoAheadAction(
                                scope = scope,
                                rule = rule,
                                context = context,
                                channel = channel,
                                onNavigateBack = onNavigateBack,
                                navigateUpTriggered = navigateUpTriggered,
                                currentStep = currentStep,
                                reloadCounter = reloadCounter,
                                ruleDataForm = ruleDataForm
                            ).invoke()
                        }
                    }

                    RuleEditStep.Part2 -> {
                        // Arguments are positional, so their order must match RuleEdit_Part2's
                        // parameter list; swapping two holders of the same type would still
                        // compile.
                        RuleEdit_Part2(
                            reloadCounter,
                            ruleDataForm,
                            context,
                            scope,
                            emailsWithTemplateProviderState,
                            mobilesProviderState,
                            linePushProviderState,
                            channel,
                            channelActionProviderState,
                            navigateUpTriggered,
                            rule,
                            onNavigateBack,
                            currentStep
                        )
                    }

                    else -> {

                    }
                }
            } else {
                UbiLoadingPlaceHolderView()
            }
        }
        // These calls sit outside the Column and outside the channel check, so they run even while
        // the placeholder shows.
        UbiEmailsWithTemplateProviderModifier(emailsWithTemplateProviderState.value)
        UbiMobilesProviderModifier(mobilesProviderState.value)
        UbiChannelActionProviderModifier(channelActionProviderState.value)
        UbiLinePushProviderModifier(linePushProviderState.value)
    }

}
