/*
 * Renders the second step of the rule editing form inside a lazy list item: a labelled group of
 * action toggles, then an advanced group with a start/end toggle, an optional time picker, a
 * recover-action toggle and the save button. Every row reads its current value from
 * ruleDataForm.value, so recomposition follows whenever that state holds a new form. Changes are
 * handed to handler objects that receive the same ruleDataForm and reloadCounter states, so this
 * function only displays and wires. The save button's launcher also receives the channel, the
 * rule, currentStep and the navigation callback and state.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_channel_action_provider.UbiChannelActionProviderState
import com.melrorio.android.iotconsole.components.ubi_emails_provider.UbiEmailsWithTemplateProviderState
import com.melrorio.android.iotconsole.components.ubi_input.UbiToggleRow
import com.melrorio.android.iotconsole.components.ubi_line_push_provider.UbiLinePushProviderState
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.UbiMobilesProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm
import kotlinx.coroutines.CoroutineScope

/**
 * Is an extension on LazyItemScope, so it can only be called from inside an item of a lazy list.
 */
@Composable
internal fun LazyItemScope.RuleEditPart2ItemContent(
    ruleDataForm: MutableState<UbiRuleDataForm>,
    context: Context,
    scope: CoroutineScope,
    reloadCounter: MutableState<Int>,
    emailsWithTemplateProviderState: State<UbiEmailsWithTemplateProviderState>,
    mobilesProviderState: State<UbiMobilesProviderState>,
    linePushProviderState: State<UbiLinePushProviderState>,
    channel: UbiChannel,
    channelActionProviderState: State<UbiChannelActionProviderState>,
    showTimePickerBegin: MutableState<Boolean>,
    showTimePickerEnd: MutableState<Boolean>,
    navigateUpTriggered: MutableState<Boolean>,
    rule: UbiChannelRule,
    onNavigateBack: () -> Unit,
    currentStep: MutableState<RuleEditStep>
) {
    // The section title comes from the action slots' own label resource, not from a fixed string.
    Text(
        text = stringResource(id = ruleDataForm.value.actionSlots.label),
        modifier = Modifier.padding(bottom = 12.dp),
        color = MaterialTheme.colors.secondary
    )
    // The group gets its rounded background before clip, and its top padding is applied inside the
    // clipped area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                shape = RoundedCornerShape(size = 8.dp)
            )
            .clip(shape = RoundedCornerShape(8.dp))
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Slots whose action type reports itself unavailable for this context are dropped before
        // indexing, so hidden slots never affect the divider logic below.
        val availableActions = ruleDataForm.value.actionSlots.value.filter {
            it.actionType.isAvailable(context)
        }
        // With three available actions, indices 0 and 1 get a bottom border and index 2 does not;
        // with one action, no row gets a border.
        for ((index, actionSlot) in availableActions.withIndex()) {
            // A slot whose type is missing from actionSlotsEnabled shows as off, because the map
            // lookup yields null and null == true is false.
            UbiToggleRow(
                label = context.getString(actionSlot.actionType.label),
                state = ruleDataForm.value.actionSlotsEnabled[actionSlot.actionType] == true,
                description = actionSlot.description(context),
                // No divider after the last visible action
                bottomBorderVisible = index < availableActions.size - 1,
                isEnabled = actionSlot.actionType.isEnabled,
                onChange = RuleEditPart2ToggleHandler(
                    scope,
                    actionSlot,
                    ruleDataForm,
                    reloadCounter,
                    context,
                    emailsWithTemplateProviderState,
                    mobilesProviderState,
                    linePushProviderState,
                    channel,
                    channelActionProviderState
                )
            )
        }
    }

    // Starts the advanced settings section, styled like the action section title.
    Text(
        text = stringResource(id = R.string.RuleEdit_Section_Advance),
        modifier = Modifier.padding(top = 12.dp, bottom = 12.dp),
        color = MaterialTheme.colors.secondary
    )
    // Unlike the action group, this group has no top padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                shape = RoundedCornerShape(size = 8.dp)
            )
            .clip(shape = RoundedCornerShape(8.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The start/end toggle's value is the condition that decides whether the time picker below
        // is composed.
        UbiToggleRow(
            label = context.getString(ruleDataForm.value.rStartEndEnabled.label),
            state = ruleDataForm.value.rStartEndEnabled.value,
            onChange = remember(ruleDataForm, reloadCounter) {
                // remember is keyed on the two MutableState holders themselves, not on their
                // values, so the same handler instance is kept across recompositions while those
                // holders stay the same objects.
                RuleEditPart2ReloadHandler(ruleDataForm, reloadCounter)
            },
            bottomBorderVisible = false,
        )
        // The picker takes both visibility flags and the form, and it leaves composition entirely
        // when the start/end toggle is off.
        if (ruleDataForm.value.rStartEndEnabled.value) {
            UbiDatePicker(showTimePickerBegin, showTimePickerEnd, ruleDataForm)
        }
        // Unlike the start/end row, this one also shows a description resource taken from the form
        // field.
        UbiToggleRow(
            label = context.getString(ruleDataForm.value.recoverAction.label),
            state = ruleDataForm.value.recoverAction.value,
            description = context.getString(ruleDataForm.value.recoverAction.description),
            onChange = remember(ruleDataForm, reloadCounter) {
                // Cached the same way as the start/end handler, so it is rebuilt only if different
                // state holders are passed in.
                RuleRecoverActionSetter(ruleDataForm, reloadCounter)
            },
            bottomBorderVisible = false,
        )

        // The button is disabled whenever navigateUpTriggered holds true, and the same state
        // object is passed to RuleSaveLauncher.
        Button(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .height(48.dp),
            enabled = navigateUpTriggered.value.not(),
            onClick = RuleSaveLauncher(
                scope,
                channel,
                rule,
                context,
                onNavigateBack,
                navigateUpTriggered,
                currentStep,
                reloadCounter,
                ruleDataForm
            ),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                contentColor = Color.White
            ),
            content = { RuleSubmitButtonLabel() }
        )
    }
}
