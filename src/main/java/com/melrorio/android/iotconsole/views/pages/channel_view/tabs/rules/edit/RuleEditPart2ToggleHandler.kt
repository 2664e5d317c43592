/*
 * Turns a Boolean toggle for one rule action into a call to onToggleActionType. It passes the
 * shared form, the reload counter, the context, the channel, all four provider states, the
 * action's type and the new switch value. The call runs in a coroutine launched on the given
 * scope, so invoke returns before the work is done. Each toggle launches its own coroutine.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.components.ubi_channel_action_provider.UbiChannelActionProviderState
import com.melrorio.android.iotconsole.components.ubi_emails_provider.UbiEmailsWithTemplateProviderState
import com.melrorio.android.iotconsole.components.ubi_line_push_provider.UbiLinePushProviderState
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.UbiMobilesProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleAction
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bound to one action and one channel, so each toggleable action needs its own handler instance.
 */
class RuleEditPart2ToggleHandler(
    private val scope: CoroutineScope,
    private val action: UbiChannelRuleAction,
    private val ruleDataForm: MutableState<UbiRuleDataForm>,
    private val reloadCounter: MutableState<Int>,
    private val context: Context,
    private val emailsWithTemplateProviderState: State<UbiEmailsWithTemplateProviderState>,
    private val mobilesProviderState: State<UbiMobilesProviderState>,
    private val linePushProviderState: State<UbiLinePushProviderState>,
    private val channel: UbiChannel,
    private val channelActionProviderState: State<UbiChannelActionProviderState>
) : (Boolean) -> Unit {

    override fun invoke(newState: Boolean) {
        // Launching ties the work to the scope's lifetime; if the scope is cancelled, pending
        // toggles are dropped with it.
        scope.launch {
            // actionType is read when the coroutine runs, not when the switch flips.
            val actionType = action.actionType

            onToggleActionType(
                state = ruleDataForm,
                counter = reloadCounter,
                context = context,
                emailState = emailsWithTemplateProviderState,
                mobilesState = mobilesProviderState,
                linePushState = linePushProviderState,
                channel = channel,
                providerState = channelActionProviderState,
                type = actionType,
                enable = newState
            )
        }
    }
}
