package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.flows

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.field.isBooleanUnit
import com.melrorio.android.iotconsole.entities.channel.field.isLengthUnit
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.getQrcode
import com.melrorio.android.iotconsole.entities.product.UbiFamily
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionFrequency
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleCriteria
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleType
import com.melrorio.android.iotconsole.extensions.getMinutesToSeconds
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm

// Copies the entered values into the rule form, validates the first step of rule editing
// and runs [next]; any validation failure is shown as an error dialog.
internal suspend fun goAheadPart1(
    channel: UbiChannel,
    context: Context,
    next: () -> Unit,
    currentState: MutableState<UbiRuleDataForm>,
    stateRuleName: MutableState<String>,
    stateFrequencyForNumeric: MutableState<String>,
    stateRuleCondition: MutableState<String>,
) {
    try {
        // The entered values are copied before any check, so the form keeps them even when
        // validation fails.
        currentState.value.ruleName.value = stateRuleName.value
        currentState.value.frequencyForNumeric.value = stateFrequencyForNumeric.value

        currentState.value.ruleName.validate()


        if (currentState.value.ruleType.value == UbiChannelRuleType.NUMERIC) {

            // Boolean fields never take the typed condition, so the form's existing value is
            // validated instead.
            if (currentState.value.fieldForNumeric.value.isBooleanUnit().not()) {
                if (currentState.value.fieldForNumeric.value.isLengthUnit()
                    && channel.getQrcode().productId(context).isBelongsTo(UbiFamily.LD1)
                ) {
                    // Length fields on LD1 devices keep the form's own condition.
                } else {
                    currentState.value.ruleCondition.value = stateRuleCondition.value
                }
            }
            currentState.value.ruleCondition.validate()


            if (currentState.value.criteria.value.isRequiredPresetOnly(
                    context,
                    channel,
                    currentState.value.fieldForNumeric.value
                )
            ) {
                // For preset-only criteria, the condition must match one of the presets; any other
                // value is rejected even if it passed its own validation.
                if (UbiChannelRuleCriteria.Preset.FromCriteriaAndCondition(
                        currentState.value.criteria.value,
                        currentState.value.ruleCondition.value
                    ) == null
                ) {
                    throw UbiError.InvalidInput
                }
            }
        }


        // Checks run in order and the first failure decides which error is shown.
        if (currentState.value.ruleType.value == UbiChannelRuleType.NUMERIC) {
            currentState.value.fieldForNumeric.validate()
        } else if (currentState.value.ruleType.value == UbiChannelRuleType.STATUS_FIELD) {
            currentState.value.fieldForStatusField.validate()
        }


        if (currentState.value.ruleType.value == UbiChannelRuleType.NUMERIC) {
            if (currentState.value.actionFrequency.value == UbiChannelRuleActionFrequency.ALWAYS_DELAYED
                || currentState.value.actionFrequency.value == UbiChannelRuleActionFrequency.CHANGE_ONLY_DELAYED
            ) {
                currentState.value.frequencyForNumeric.validate()


                // Text that passed validation but is not a whole number, such as "1.5", still
                // fails here and is reported as invalid input.
                val minutes = try {
                    currentState.value.frequencyForNumeric.value.toInt()
                } catch (e: Exception) {
                    throw UbiError.InvalidInput
                }
                val seconds = getMinutesToSeconds(minutes)


                // The delay must be at least twice the channel's fn_dp interval.
                val fDp = channel.metadata.dict?.get(UbiChannelMetadataKey.fn_dp)?.seconds
                // A channel without an fn_dp entry rejects every delayed rule. With fn_dp at 300
                // seconds, the delay must convert to at least 600 seconds.
                if (fDp == null || (seconds < (fDp * 2))) throw UbiError.InvalidInput
            }
        } else if (currentState.value.ruleType.value == UbiChannelRuleType.NO_DATA_CHECK) {
            currentState.value.frequencyForNoDataCheck.validate()
        }


        // Reached only when every check for the rule type has passed.
        next()
    } catch (e: java.lang.Exception) {
        UbiApp.singleton.dialogEventDispatcher
            .showError(context, e)
    }
}
