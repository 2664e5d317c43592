package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_channel_action_provider.UbiChannelActionProviderData
import com.melrorio.android.iotconsole.components.ubi_channel_action_provider.UbiChannelActionProviderState
import com.melrorio.android.iotconsole.components.ubi_emails_provider.UbiEmailsWithTemplateProviderState
import com.melrorio.android.iotconsole.components.ubi_line_push_provider.UbiLinePushProviderState
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.UbiMobilesProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.local.UbiActionCommand
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm

/**
 * Lets the user pick a target channel and command for the Command slot. On submit it stores both
 * and enables Command. On any failure or cancel it leaves Command disabled.
 */
private suspend fun onToggleCommand(
    channel: UbiChannel?,
    context: Context,
    state: MutableState<UbiRuleDataForm>,
    providerState: State<UbiChannelActionProviderState>,
    counter: MutableState<Int>
) {
    try {
        // first throws if the form has no Command slot. The catch below then disables Command and
        // shows that error.
        val actionSlot = readRuleForm(state)
            .actionSlots
            .value
            .first { it.actionType == UbiChannelRuleActionType.Command }
        // From here on the slot is re-read from the form by this index rather than through the
        // local reference.
        val actionSlotIndex = readRuleForm(state)
            .actionSlots
            .value
            .indexOf(actionSlot)

        // show ui to select command
        val providerData =
            readRuleForm(state)
                .actionSlots
                .value
                .get(actionSlotIndex)
                .actionValue
                .string
                .let { actionValueString ->
                    actionValueString
                        ?: channel?.channelId
                }
                ?.let {
                    UbiChannelActionProviderData(
                        it,
                        UbiActionCommand.fromString(
                            readRuleForm(state)
                                .actionSlots
                                .value
                                .get(actionSlotIndex)
                                .actionSubValue
                                .string
                        )
                    )
                }

        // Suspends until the provider is closed. When neither a stored action value nor a channel
        // id exists, providerData is null and nothing is opened.
        val result = providerData?.let { readActionProvider(providerState).open(providerData) }
        // no data or anything but a submit counts as a cancel
        if (result !is UbiChannelActionProviderState.Result.Submit) throw UbiError.UserCancelled

        val selectedChannelId = result.result.selectedChannelId
        val selectedCommand = result.result.selectedCommand.commandObject.stringify()

        // update actionValue
        readRuleForm(state)
            .actionSlots
            .value
            .get(actionSlotIndex)
            .actionValue
            .string = selectedChannelId

        // update actionSubValue
        readRuleForm(state)
            .actionSlots
            .value
            .get(actionSlotIndex)
            .actionSubValue
            .string = selectedCommand

        // update actionSlotsEnabled
        val copy = readRuleForm(state).actionSlotsEnabled.toMutableMap()
        // The map is copied and reassigned as a whole rather than mutated in place, so the setter
        // always receives a new map.
        copy[UbiChannelRuleActionType.Command] = true
        readRuleForm(state).actionSlotsEnabled = copy.toMap()
        writeCounter(counter, readCounter(counter) + 1)

    } catch (exception: Exception) {
        // Any exception, including a user cancel or a missing Command slot, turns the toggle back
        // off.
        val copy = readRuleForm(state).actionSlotsEnabled.toMutableMap()
        copy[UbiChannelRuleActionType.Command] = false
        readRuleForm(state).actionSlotsEnabled = copy.toMap()
        writeCounter(counter, readCounter(counter) + 1)
        // A cancel is expected user behaviour, so only other errors reach the dialog.
        if (exception !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(
                context,
                exception
            )
        }
    }
}

/**
 * Enabling a type may run an interactive flow that can end with the type still disabled. Disabling
 * never prompts and only clears the flag.
 */
internal suspend fun onToggleActionType(
    state: MutableState<UbiRuleDataForm>,
    counter: MutableState<Int>,
    context: Context,
    emailState: State<UbiEmailsWithTemplateProviderState>,
    mobilesState: State<UbiMobilesProviderState>,
    linePushState: State<UbiLinePushProviderState>,
    channel: UbiChannel?,
    providerState: State<UbiChannelActionProviderState>,
    type: UbiChannelRuleActionType,
    enable: Boolean,
) {
    if (enable) {
        when (type) {
            // APP needs no extra input, so it is enabled directly.
            UbiChannelRuleActionType.APP -> {
                val copy = readRuleForm(state).actionSlotsEnabled.toMutableMap()
                copy[type] = true
                readRuleForm(state).actionSlotsEnabled = copy.toMap()
                writeCounter(counter, readCounter(counter) + 1)
            }
            UbiChannelRuleActionType.Email -> {
                onToggleEmail(
                    context = context,
                    state = state,
                    emailState = emailState,
                    counter = counter,
                )
            }
            UbiChannelRuleActionType.SMS -> {
                onToggleSMS(
                    context = context,
                    state = state,
                    mobilesState = mobilesState,
                    counter = counter,
                )
            }
            UbiChannelRuleActionType.Call -> {
                onToggleVoiceCall(
                    context = context,
                    state = state,
                    mobilesState = mobilesState,
                    counter = counter,
                )
            }
            UbiChannelRuleActionType.Wechat -> {
                onToggleWechat(
                    context = context,
                    state = state,
                    counter = counter,
                )
            }
            UbiChannelRuleActionType.WhatsApp -> {
                onToggleWhatsApp(
                    context = context,
                    state = state,
                    mobilesState = mobilesState,
                    counter = counter,
                )
            }
            UbiChannelRuleActionType.Line -> {
                onToggleLinePush(
                    context = context,
                    state = state,
                    linePushState = linePushState,
                    counter = counter,
                )
            }
            UbiChannelRuleActionType.Alexa -> {
                onToggleAlexa(
                    context = context,
                    state = state,
                    counter = counter,
                )
            }
            // The channel is passed only here, as the default target when the slot has no stored
            // action value.
            UbiChannelRuleActionType.Command -> {
                onToggleCommand(
                    channel = channel,
                    context = context,
                    state = state,
                    providerState = providerState,
                    counter = counter,
                )
            }
        }
    }
    // disable sequence
    else {
        // The slot's stored values are kept, so re-enabling Command opens the provider with the
        // earlier choice.
        val copy = readRuleForm(state).actionSlotsEnabled.toMutableMap()
        copy[type] = false
        readRuleForm(state).actionSlotsEnabled = copy.toMap()
        writeCounter(counter, readCounter(counter) + 1)
    }
}
