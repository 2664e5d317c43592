/*
 * Renders the first step of editing a channel rule and checks that step before moving on.
 * RuleEdit_Part1 loads the passed form into local state inside a LaunchedEffect and shows a
 * loading placeholder until that has run. It then lays out inputs chosen by the rule type: pickers
 * write straight into the form and bump a counter to redraw, while the name, threshold and delay
 * text stay in local states. BooleanFieldCriteria and RopeOfLD1Criteria replace the criteria
 * picker and threshold with two preset buttons, for boolean fields and for length fields on LD1
 * products. The Add button launches goAheadPart1, which copies the text states into the form,
 * validates by rule type, and then either calls the continuation or shows the error in a dialog.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.flows

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_input.UbiPicker
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerPrefixWithLabel
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextFieldPrefixWithLabel
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelFieldPickerOption
import com.melrorio.android.iotconsole.entities.channel.field.icon
import com.melrorio.android.iotconsole.entities.channel.field.isBooleanUnit
import com.melrorio.android.iotconsole.entities.channel.field.isLengthUnit
import com.melrorio.android.iotconsole.entities.channel.field.label
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.entities.product.UbiFamily
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionFrequency
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionFrequencyPickerOption
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleCriteria
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleCriteriaPickerOption
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleFrequncy
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleFrequncyPickerOption
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleType
import com.melrorio.android.iotconsole.entities.rule.enum_.allOf
import com.melrorio.android.iotconsole.entities.rule.enum_.isGreaterThanFnDp
import com.melrorio.android.iotconsole.entities.rule.enum_.key
import com.melrorio.android.iotconsole.entities.rule.enum_.label
import com.melrorio.android.iotconsole.extensions.minutesToSeconds
import com.melrorio.android.iotconsole.extensions.secondsToMinutes
import com.melrorio.android.iotconsole.extensions.string
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm
import kotlinx.coroutines.launch

/**
 * Draws the first rule-editing step for channel and dataForm, and calls goAhead only after
 * goAheadPart1 accepts the input. It keeps the form and a reload counter in remembered states.
 * Every picker change sets a field of the form and then increments the counter. The counter is a
 * state this composable reads to decide what to show, so the increment ensures a redraw that shows
 * the new selection.
 */
@Composable
fun RuleEdit_Part1(
    channel: UbiChannel,
    dataForm: UbiRuleDataForm,
    goAhead: () -> Unit,
) {
    // Scope tied to this composition. The Add button launches the suspend goAheadPart1 in it, and
    // the coroutine is cancelled if this composable leaves the composition.
    val scope = rememberCoroutineScope()
    // The context is used outside composable calls too: for placeholder strings, the product
    // family check, picker labels and the error dialog.
    val context = LocalContext.current
    // The three text values live only here. Typing never writes them back into the form, so they
    // must be handed to goAheadPart1 explicitly.
    val ruleNameState = remember { mutableStateOf("") }
    // The delegates let the UI read and write the text, while goAheadPart1 receives the holder
    // itself.
    var ruleName by ruleNameState
    val ruleConditionState = remember { mutableStateOf("") }
    var ruleCondition by ruleConditionState
    val frequencyForNumericState = remember { mutableStateOf("") }
    var frequencyForNumeric by frequencyForNumericState
    // Starts as UbiRuleDataForm.empty and is replaced by the caller's dataForm in the effect
    // below. The state then holds that same object, so field edits made here are edits to the
    // caller's form.
    val ruleDataFormState = remember { mutableStateOf(UbiRuleDataForm.empty) }
    var ruleDataForm by ruleDataFormState
    // Zero means the effect has not yet loaded dataForm, and the body shows a placeholder until
    // the value is non-zero. Later increments only force a redraw, so the number carries no
    // meaning beyond zero versus non-zero.
    val reloadCounterState = remember { mutableStateOf(0) }
    var reloadCounter by reloadCounterState

    // Runs after the first composition and again whenever channel or dataForm changes. Each run
    // re-seeds the three text states from the form and discards anything typed. The casts require
    // those form values to be Strings; any other type throws ClassCastException inside the effect.
    LaunchedEffect(channel, dataForm) {
        ruleDataForm = dataForm
        ruleName = ruleDataForm.ruleName.value as String
        ruleCondition = ruleDataForm.ruleCondition.value as String
        frequencyForNumeric = ruleDataForm.frequencyForNumeric.value as String
        // Moving off zero ends the loading placeholder. On a rerun it also redraws the text fields
        // with the reloaded values.
        reloadCounter += 1
    }

    // Recomputed on every redraw from the form. It is true when criteria and condition both equal
    // either the Boolean_True preset or the RopeOfLD1_Leak preset, so one flag drives the checked
    // icon of the second button in both preset sections.
    val isBooleanTrue = ((ruleDataForm.criteria.value == UbiChannelRuleCriteria.Preset.Boolean_True.criteria) &&
            (ruleDataForm.ruleCondition.value == UbiChannelRuleCriteria.Preset.Boolean_True.condition)) ||
            ((ruleDataForm.criteria.value == UbiChannelRuleCriteria.Preset.RopeOfLD1_Leak.criteria) &&
                    (ruleDataForm.ruleCondition.value == UbiChannelRuleCriteria.Preset.RopeOfLD1_Leak.condition))
    // Mirror of isBooleanTrue for the Boolean_False and RopeOfLD1_Normal presets. When the form
    // matches neither pair of presets, both flags are false and both buttons show the square icon.
    val isBooleanFalse = ((ruleDataForm.criteria.value == UbiChannelRuleCriteria.Preset.Boolean_False.criteria) &&
            (ruleDataForm.ruleCondition.value == UbiChannelRuleCriteria.Preset.Boolean_False.condition)) ||
            ((ruleDataForm.criteria.value == UbiChannelRuleCriteria.Preset.RopeOfLD1_Normal.criteria) &&
                    (ruleDataForm.ruleCondition.value == UbiChannelRuleCriteria.Preset.RopeOfLD1_Normal.condition))

    // The outer column is always present; its content switches between the form and the loading
    // placeholder.
    Column {
        // The form's fields below are read only once the caller's form has been put in place,
        // never while the empty form is held.
        if (reloadCounter != 0) {
            Text(
                text = stringResource(R.string.RuleEdit_Section_Basic),
                modifier = Modifier.padding(bottom = 12.dp),
                color = MaterialTheme.colors.secondary
            )

            // Rounded card holding the inputs; clip keeps the children's backgrounds inside the 8
            // dp corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp))
            ) {
                // Chooses the inputs by rule type, and the cast requires ruleType to hold a
                // UbiChannelRuleType. Any type not matched below falls to the empty else branch,
                // which leaves an empty card followed by the Add button.
                when (ruleDataForm.ruleType.value as UbiChannelRuleType) {
                    // Numeric rules: name, watched field, a criteria that depends on the field's
                    // unit, action frequency and, for delayed frequencies, a delay that
                    // goAheadPart1 parses as an integer.
                    UbiChannelRuleType.NUMERIC -> {
                        // ruleName
                        UbiTextField(
                            text = ruleName,
                            prefixIcon = { UbiTextFieldPrefixWithLabel(stringResource(ruleDataForm.ruleName.label)) },
                            onValueChange = { ruleName = it },
                        )

                        // fieldForNumeric
                        UbiPicker(
                            selection = UbiChannelFieldPickerOption(
                                ubiChannelField = ruleDataForm.fieldForNumeric.value as UbiChannelField,
                                key = (ruleDataForm.fieldForNumeric.value as UbiChannelField).key,
                                label = (ruleDataForm.fieldForNumeric.value as UbiChannelField).label
                            ),
                            options = ruleDataForm.fieldOptions.map {
                                // Each option carries its field's icon. The selected entry above
                                // is built without one, and the picker's suffixIcon is given
                                // separately.
                                UbiChannelFieldPickerOption(it, it.icon, it.key, it.label)
                            },
                            prefixIcon = { UbiPickerPrefixWithLabel(stringResource(ruleDataForm.fieldForNumeric.label)) },
                            suffixIcon = (ruleDataForm.fieldForNumeric.value as UbiChannelField).icon,
                            onClick = {
                                ruleDataForm.fieldForNumeric.value = (it as UbiChannelFieldPickerOption).ubiChannelField
                                reloadCounter += 1
                            },
                        )

                        // ruleCondition
                        if ((ruleDataForm.fieldForNumeric.value as UbiChannelField).isBooleanUnit) {
                            // Boolean-unit fields get preset buttons instead of a criteria picker
                            // and threshold. The holders are passed rather than their values, so
                            // the buttons can write the form and bump the counter.
                            BooleanFieldCriteria(ruleDataFormState, reloadCounterState, context, channel, isBooleanFalse, isBooleanTrue)
                        } else if ((ruleDataForm.fieldForNumeric.value as UbiChannelField).isLengthUnit && channel.qrcode.productId(context).isBelongsTo(UbiFamily.LD1)) {
                            // Length-unit fields on channels whose product id belongs to the LD1
                            // family get the rope presets. goAheadPart1 makes the same test and
                            // then leaves the form's condition untouched, so it validates the
                            // preset condition these buttons set.
                            RopeOfLD1Criteria(ruleDataFormState, reloadCounterState, context, channel, isBooleanFalse, isBooleanTrue)
                        } else {
                            // Any other field gets a free criteria picker plus a typed threshold,
                            // whose suffix shows the unit label of the selected field.
                            UbiPicker(
                                selection = UbiChannelRuleCriteriaPickerOption(
                                    ruleDataForm.criteria.value as UbiChannelRuleCriteria,
                                    (ruleDataForm.criteria.value as UbiChannelRuleCriteria).key,
                                    (ruleDataForm.criteria.value as UbiChannelRuleCriteria).label
                                ),
                                options = ruleDataForm.ruleCriteriaOptions2,
                                prefixIcon = { UbiPickerPrefixWithLabel(stringResource(ruleDataForm.criteria.label)) },
                                onClick = {
                                    ruleDataForm.criteria.value = (it as UbiChannelRuleCriteriaPickerOption).ubiChannelRuleCriteria
                                    reloadCounter += 1
                                },
                            )

                            // The typed threshold stays in ruleCondition and reaches the rule only
                            // through goAheadPart1.
                            UbiTextField(
                                text = ruleCondition,
                                onValueChange = { ruleCondition = it },
                                prefixIcon = { UbiTextFieldPrefixWithLabel(stringResource(ruleDataForm.ruleCondition.label)) },
                                suffixIcon = {
                                    Text(
                                        text = (ruleDataForm.fieldForNumeric.value as UbiChannelField).unit.label,
                                        modifier = Modifier.width(40.dp),
                                        textAlign = TextAlign.End
                                    )
                                },
                            )
                        }

                        // frequency
                        UbiPicker(
                            selection = UbiChannelRuleActionFrequencyPickerOption(
                                ruleDataForm.actionFrequency.value as UbiChannelRuleActionFrequency,
                                (ruleDataForm.actionFrequency.value as UbiChannelRuleActionFrequency).key,
                                (ruleDataForm.actionFrequency.value as UbiChannelRuleActionFrequency).label
                            ),
                            options = ruleDataForm.ruleActionFrequencyOptions2,
                            prefixIcon = { UbiPickerPrefixWithLabel(stringResource(ruleDataForm.actionFrequency.label)) },
                            topBorderVisible = false,
                            bottomBorderVisible = false,
                            onClick = {
                                ruleDataForm.actionFrequency.value = (it as UbiChannelRuleActionFrequencyPickerOption).ubiChannelRuleActionFrequency
                                reloadCounter += 1
                            },
                        )

                        // The delay input appears only for the two delayed action frequencies.
                        // These are the same pair for which goAheadPart1 validates and parses
                        // frequencyForNumeric.
                        if ((ruleDataForm.actionFrequency.value == UbiChannelRuleActionFrequency.ALWAYS_DELAYED) ||
                            (ruleDataForm.actionFrequency.value == UbiChannelRuleActionFrequency.CHANGE_ONLY_DELAYED)
                        ) {
                            // Frequency For Numeric
                            val syncFrequency = channel.metadata.dict?.get(UbiChannelMetadataKey.fn_dp)?.seconds
                            // The hint depends on the channel's fn_dp metadata. With a value, it
                            // quotes twice that many seconds through secondsToMinutes, the same
                            // doubled bound goAheadPart1 enforces; without one, a generic hint is
                            // shown. For example, fn_dp of 45 seconds hands 90 seconds to
                            // secondsToMinutes.
                            val frequencyForNumericPlaceholder = if (syncFrequency != null) {
                                context.getString(R.string.Rule_FrequencyForNumeric_Placeholder_BySyncFreq, (syncFrequency * 2).secondsToMinutes.string)
                            } else {
                                context.getString(R.string.Rule_FrequencyForNumeric_Placeholder_NoSyncFreq)
                            }
                            // frequencyForNumeric
                            UbiTextField(
                                text = frequencyForNumeric,
                                onValueChange = { frequencyForNumeric = it },
                                prefixIcon = { UbiTextFieldPrefixWithLabel(stringResource(ruleDataForm.frequencyForNumeric.label)) },
                                description = stringResource(ruleDataForm.frequencyForNumeric.description),
                                placeholder = frequencyForNumericPlaceholder
                            )
                        }
                    }
                    // No-data-check rules take a name, a check interval and an action frequency,
                    // with no field picker. The interval options are all frequencies of this rule
                    // type that pass isGreaterThanFnDp against the channel's fn_dp seconds.
                    UbiChannelRuleType.NO_DATA_CHECK -> {
                        // ruleName
                        UbiTextField(
                            text = ruleName,
                            prefixIcon = { UbiTextFieldPrefixWithLabel(stringResource(ruleDataForm.ruleName.label)) },
                            onValueChange = { ruleName = it },
                        )

                        // frequencyForNoDataCheck
                        UbiPicker(
                            selection = UbiChannelRuleFrequncyPickerOption(
                                ruleDataForm.frequencyForNoDataCheck.value as UbiChannelRuleFrequncy,
                                context,
                                (ruleDataForm.frequencyForNoDataCheck.value as UbiChannelRuleFrequncy).key,
                                (ruleDataForm.frequencyForNoDataCheck.value as UbiChannelRuleFrequncy).label(context)
                            ),
                            options = UbiChannelRuleFrequncy.allOf(UbiChannelRuleType.NO_DATA_CHECK).filter { frequency -> frequency.isGreaterThanFnDp(channel.metadata.dict?.get(UbiChannelMetadataKey.fn_dp)?.seconds) }.map { UbiChannelRuleFrequncyPickerOption(it, context, it.key, it.label(context)) },
                            prefixIcon = { UbiPickerPrefixWithLabel(stringResource(ruleDataForm.frequencyForNoDataCheck.label)) },
                            onClick = {
                                ruleDataForm.frequencyForNoDataCheck.value = (it as UbiChannelRuleFrequncyPickerOption).ubiChannelRuleFrequncy
                                reloadCounter += 1
                            },
                        )

                        // frequency
                        UbiPicker(
                            selection = UbiChannelRuleActionFrequencyPickerOption(
                                ruleDataForm.actionFrequency.value as UbiChannelRuleActionFrequency,
                                (ruleDataForm.actionFrequency.value as UbiChannelRuleActionFrequency).key,
                                (ruleDataForm.actionFrequency.value as UbiChannelRuleActionFrequency).label
                            ),
                            options = ruleDataForm.ruleActionFrequencyOptions2,
                            prefixIcon = { UbiPickerPrefixWithLabel(stringResource(ruleDataForm.actionFrequency.label)) },
                            topBorderVisible = false,
                            bottomBorderVisible = false,
                            onClick = {
                                ruleDataForm.actionFrequency.value = (it as UbiChannelRuleActionFrequencyPickerOption).ubiChannelRuleActionFrequency
                                reloadCounter += 1
                            },
                        )
                    }

                    // Field-level no-data check. It works like NO_DATA_CHECK but also picks the
                    // field to watch, from the same fieldOptions list the numeric branch uses.
                    UbiChannelRuleType.FIELD_NO_DATA_CHECK -> {
                        // ruleName
                        UbiTextField(
                            text = ruleName,
                            prefixIcon = { UbiTextFieldPrefixWithLabel(stringResource(ruleDataForm.ruleName.label)) },
                            onValueChange = { ruleName = it },
                        )

                        // fieldForFieldNoDataCheck
                        UbiPicker(
                            selection = UbiChannelFieldPickerOption(
                                ubiChannelField = ruleDataForm.fieldForFieldNoDataCheck.value as UbiChannelField,
                                key = (ruleDataForm.fieldForFieldNoDataCheck.value as UbiChannelField).key,
                                label = (ruleDataForm.fieldForFieldNoDataCheck.value as UbiChannelField).label
                            ),
                            options = ruleDataForm.fieldOptions.map {
                                // Same option shape as the numeric field picker: each entry
                                // carries its field's icon.
                                UbiChannelFieldPickerOption(it, it.icon, it.key, it.label)
                            },
                            prefixIcon = { UbiPickerPrefixWithLabel(stringResource(ruleDataForm.fieldForFieldNoDataCheck.label)) },
                            suffixIcon = (ruleDataForm.fieldForFieldNoDataCheck.value as UbiChannelField).icon,
                            onClick = {
                                ruleDataForm.fieldForFieldNoDataCheck.value = (it as UbiChannelFieldPickerOption).ubiChannelField
                                reloadCounter += 1
                            },
                        )

                        // frequencyForFieldNoDataCheck
                        UbiPicker(
                            selection = UbiChannelRuleFrequncyPickerOption(
                                ruleDataForm.frequencyForFieldNoDataCheck.value as UbiChannelRuleFrequncy,
                                context,
                                (ruleDataForm.frequencyForFieldNoDataCheck.value as UbiChannelRuleFrequncy).key,
                                (ruleDataForm.frequencyForFieldNoDataCheck.value as UbiChannelRuleFrequncy).label(context)
                            ),
                            options = UbiChannelRuleFrequncy.allOf(UbiChannelRuleType.FIELD_NO_DATA_CHECK).filter { frequency -> frequency.isGreaterThanFnDp(channel.metadata.dict?.get(UbiChannelMetadataKey.fn_dp)?.seconds) }.map { UbiChannelRuleFrequncyPickerOption(it, context, it.key, it.label(context)) },
                            prefixIcon = { UbiPickerPrefixWithLabel(stringResource(ruleDataForm.frequencyForFieldNoDataCheck.label)) },
                            onClick = {
                                ruleDataForm.frequencyForFieldNoDataCheck.value = (it as UbiChannelRuleFrequncyPickerOption).ubiChannelRuleFrequncy
                                reloadCounter += 1
                            },
                        )

                        // frequency
                        UbiPicker(
                            selection = UbiChannelRuleActionFrequencyPickerOption(
                                ruleDataForm.actionFrequency.value as UbiChannelRuleActionFrequency,
                                (ruleDataForm.actionFrequency.value as UbiChannelRuleActionFrequency).key,
                                (ruleDataForm.actionFrequency.value as UbiChannelRuleActionFrequency).label
                            ),
                            options = ruleDataForm.ruleActionFrequencyOptions2,
                            prefixIcon = { UbiPickerPrefixWithLabel(stringResource(ruleDataForm.actionFrequency.label)) },
                            topBorderVisible = false,
                            bottomBorderVisible = false,
                            onClick = {
                                ruleDataForm.actionFrequency.value = (it as UbiChannelRuleActionFrequencyPickerOption).ubiChannelRuleActionFrequency
                                reloadCounter += 1
                            },
                        )
                    }

                    // Status-field rules take only a name and an action frequency here.
                    // goAheadPart1 still validates fieldForStatusField, which this screen never
                    // sets.
                    UbiChannelRuleType.STATUS_FIELD -> {
                        // ruleName
                        UbiTextField(
                            text = ruleName,
                            prefixIcon = { UbiTextFieldPrefixWithLabel(stringResource(ruleDataForm.ruleName.label)) },
                            onValueChange = { ruleName = it },
                        )
                        // frequency
                        UbiPicker(
                            selection = UbiChannelRuleActionFrequencyPickerOption(
                                ruleDataForm.actionFrequency.value as UbiChannelRuleActionFrequency,
                                (ruleDataForm.actionFrequency.value as UbiChannelRuleActionFrequency).key,
                                (ruleDataForm.actionFrequency.value as UbiChannelRuleActionFrequency).label
                            ),
                            options = ruleDataForm.ruleActionFrequencyOptions2,
                            prefixIcon = { UbiPickerPrefixWithLabel(stringResource(ruleDataForm.actionFrequency.label)) },
                            topBorderVisible = false,
                            bottomBorderVisible = false,
                            onClick = {
                                ruleDataForm.actionFrequency.value = (it as UbiChannelRuleActionFrequencyPickerOption).ubiChannelRuleActionFrequency
                                reloadCounter += 1
                            },
                        )
                    }
                    else -> {}
                }
            }

            // The click passes the state holders, so goAheadPart1 reads the typed text as it is at
            // that moment. goAhead is called only from inside goAheadPart1, after every check for
            // the rule type passes.
            Button(
                onClick = { scope.launch { goAheadPart1(channel, context, goAhead, ruleDataFormState, ruleNameState, frequencyForNumericState, ruleConditionState) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = colorResource(R.color.melroRioBlueColor),
                    contentColor = Color.White
                ),
                content = {
                    Text(text = stringResource(R.string.Common_Label_Add))
                }
            )

        } else {
            // Shown until the effect has loaded the caller's form once.
            UbiLoadingPlaceHolderView()
        }
    }
}

/**
 * Two side-by-side preset buttons for a boolean-unit field, followed by a divider. Each click
 * writes the preset's criteria and condition into the form and increments the counter. The check
 * or square icon comes from flags the caller computes, so the new icon appears only after that
 * increment redraws RuleEdit_Part1. Labels come from each preset's computeLabel for this channel
 * and the selected numeric field.
 */
@Composable
private fun BooleanFieldCriteria(
    ruleDataForm: MutableState<UbiRuleDataForm>,
    reloadCounter: MutableState<Int>,
    context: Context,
    channel: UbiChannel,
    isCriteriaWithConditionMeansFalse: Boolean,
    isCriteriaWithConditionMeansTrue: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The 30 dp horizontal padding insets the button pair, and weight(1f) on both buttons
        // splits the remaining width evenly around the 8 dp spacer.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The lambda is remembered against the two state holders, which stay the same objects
            // across redraws. It reads ruleDataForm.value on each click, so a form replaced by the
            // effect is still the one written.
            Button(
                onClick = remember(ruleDataForm, reloadCounter) { {
                    // Criteria and condition are set together because the selection flags compare
                    // both. Setting only one would leave neither button checked.
                    ruleDataForm.value.criteria.value = UbiChannelRuleCriteria.Preset.Boolean_False.criteria
                    ruleDataForm.value.ruleCondition.value = UbiChannelRuleCriteria.Preset.Boolean_False.condition
                    reloadCounter.value += 1
                }},
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = UbiAppStyle.styleSheet.melroRioRopeColor,
                    contentColor = colorResource(R.color.melroRioBlueColor)
                )
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Checked when the form holds the Boolean_False pair or the RopeOfLD1_Normal
                    // pair.
                    if(isCriteriaWithConditionMeansFalse) {
                        Icon(painter = painterResource(id = R.drawable.check), contentDescription = null, modifier = Modifier.size(15.dp))
                    } else {
                        Icon(painter = painterResource(id = R.drawable.square), contentDescription = null, modifier = Modifier.size(15.dp))
                    }
                    // The label is computed from the currently selected numeric field, so it
                    // changes when another field is picked.
                    Text(text = UbiChannelRuleCriteria.Preset.Boolean_False.computeLabel(context, channel, ruleDataForm.value.fieldForNumeric.value))
                }
            }
            Spacer(Modifier.width(8.dp))
            // Mirror of the first button for the Boolean_True preset; it is checked when the form
            // holds Boolean_True or RopeOfLD1_Leak.
            Button(
                onClick = remember(ruleDataForm, reloadCounter) { {
                    ruleDataForm.value.criteria.value = UbiChannelRuleCriteria.Preset.Boolean_True.criteria
                    ruleDataForm.value.ruleCondition.value = UbiChannelRuleCriteria.Preset.Boolean_True.condition
                    reloadCounter.value += 1
                }},
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = UbiAppStyle.styleSheet.melroRioRopeColor,
                    contentColor = colorResource(R.color.melroRioBlueColor)
                )
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if(isCriteriaWithConditionMeansTrue) {
                        Icon(painter = painterResource(id = R.drawable.check), contentDescription = null, modifier = Modifier.size(15.dp))
                    } else {
                        Icon(painter = painterResource(id = R.drawable.square), contentDescription = null, modifier = Modifier.size(15.dp))
                    }
                    Text(text = UbiChannelRuleCriteria.Preset.Boolean_True.computeLabel(context, channel, ruleDataForm.value.fieldForNumeric.value))
                }
            }
        }
        Divider(modifier = Modifier.padding(horizontal = 12.dp))
    }
}

// Rope-of-LD1 criteria section: two preset buttons (normal / leak), each with a
// check or square icon and a label, followed by a divider.
@Composable
private fun RopeOfLD1Criteria(
    ruleDataForm: MutableState<UbiRuleDataForm>,
    reloadCounter: MutableState<Int>,
    context: Context,
    channel: UbiChannel,
    isCriteriaWithConditionMeansFalse: Boolean,
    isCriteriaWithConditionMeansTrue: Boolean
) {
    /// rope of melrorio ld1
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 30.dp),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Selects the normal preset. Its icon follows isCriteriaWithConditionMeansFalse, which
            // the caller also sets for RopeOfLD1_Normal, so this button pairs with the false flag.
            Button(
                onClick = {
                    ruleDataForm.value.criteria.value = UbiChannelRuleCriteria.Preset.RopeOfLD1_Normal.criteria
                    ruleDataForm.value.ruleCondition.value = UbiChannelRuleCriteria.Preset.RopeOfLD1_Normal.condition
                    reloadCounter.value = reloadCounter.value + 1
                },
                modifier = Modifier
                    .weight(1f),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = UbiAppStyle.styleSheet.melroRioRopeColor,
                    contentColor = colorResource(R.color.melroRioBlueColor)
                ),
                shape = RoundedCornerShape(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (isCriteriaWithConditionMeansFalse) {
                        Icon(
                            painter = painterResource(id = R.drawable.check),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp)
                        )
                    } else {
                        Icon(
                            painter = painterResource(id = R.drawable.square),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp)
                        )
                    }
                    // The label comes from computeLabel with the selected numeric field, as in
                    // BooleanFieldCriteria.
                    Text(
                        text = UbiChannelRuleCriteria.Preset.RopeOfLD1_Normal.computeLabel(
                            context,
                            channel,
                            ruleDataForm.value.fieldForNumeric.value
                        )
                    )
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // Selects the leak preset, which pairs with the true flag that the caller also sets
            // for RopeOfLD1_Leak.
            Button(
                onClick = {
                    ruleDataForm.value.criteria.value = UbiChannelRuleCriteria.Preset.RopeOfLD1_Leak.criteria
                    ruleDataForm.value.ruleCondition.value = UbiChannelRuleCriteria.Preset.RopeOfLD1_Leak.condition
                    reloadCounter.value = reloadCounter.value + 1
                },
                modifier = Modifier
                    .weight(1f),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = UbiAppStyle.styleSheet.melroRioRopeColor,
                    contentColor = colorResource(R.color.melroRioBlueColor)
                ),
                shape = RoundedCornerShape(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (isCriteriaWithConditionMeansTrue) {
                        Icon(
                            painter = painterResource(id = R.drawable.check),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp)
                        )
                    } else {
                        Icon(
                            painter = painterResource(id = R.drawable.square),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp)
                        )
                    }
                    Text(
                        text = UbiChannelRuleCriteria.Preset.RopeOfLD1_Leak.computeLabel(
                            context,
                            channel,
                            ruleDataForm.value.fieldForNumeric.value
                        )
                    )
                }
            }
        }
        // Same divider as in the boolean section, closing the preset row before the frequency
        // picker.
        Divider(modifier = Modifier.padding(horizontal = 12.dp))
    }
}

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
    // Every failure below, whether from a validate call or an explicit throw, lands in the catch
    // at the end. So next runs only when all checks for the rule type have passed.
    try {
        // The name and delay text are copied for every rule type, and before any check. They
        // therefore stay in the form even when validation fails.
        currentState.value.ruleName.value = stateRuleName.value
        currentState.value.frequencyForNumeric.value = stateFrequencyForNumeric.value

        // The name is checked first, for every rule type.
        currentState.value.ruleName.validate()


        // Numeric rules need a condition. For boolean fields and LD1 length fields it comes from
        // the preset buttons; otherwise it comes from the typed threshold.
        if (currentState.value.ruleType.value == UbiChannelRuleType.NUMERIC) {

            // Boolean-unit fields skip the copy, so the preset condition written by
            // BooleanFieldCriteria is kept.
            if (currentState.value.fieldForNumeric.value.isBooleanUnit.not()) {
                if (currentState.value.fieldForNumeric.value.isLengthUnit
                    && channel.qrcode.productId(context).isBelongsTo(UbiFamily.LD1)
                ) {
                    // Length fields on LD1 devices keep the form's own condition.
                } else {
                    // This is the only place the typed threshold reaches the form.
                    currentState.value.ruleCondition.value = stateRuleCondition.value
                }
            }
            // Validated whichever way the condition was set.
            currentState.value.ruleCondition.validate()


            // When the criteria requires a preset for this channel and field, the criteria and
            // condition pair must match one. FromCriteriaAndCondition returning null for the pair
            // means no preset fits, which is rejected.
            if (currentState.value.criteria.value.isRequiredPresetOnly(
                    context,
                    channel,
                    currentState.value.fieldForNumeric.value
                )
            ) {
                if (UbiChannelRuleCriteria.Preset.FromCriteriaAndCondition(
                        currentState.value.criteria.value,
                        currentState.value.ruleCondition.value
                    ) == null
                ) {
                    throw UbiError.InvalidInput
                }
            }
        }


        // Field checks by type: numeric validates fieldForNumeric and status-field validates
        // fieldForStatusField; other types skip this step.
        if (currentState.value.ruleType.value == UbiChannelRuleType.NUMERIC) {
            currentState.value.fieldForNumeric.validate()
        } else if (currentState.value.ruleType.value == UbiChannelRuleType.STATUS_FIELD) {
            currentState.value.fieldForStatusField.validate()
        }


        if (currentState.value.ruleType.value == UbiChannelRuleType.NUMERIC) {
            // Delay checks apply only to the two delayed action frequencies, the ones for which
            // the delay field is shown.
            if (currentState.value.actionFrequency.value == UbiChannelRuleActionFrequency.ALWAYS_DELAYED
                || currentState.value.actionFrequency.value == UbiChannelRuleActionFrequency.CHANGE_ONLY_DELAYED
            ) {
                currentState.value.frequencyForNumeric.validate()


                // Every parse failure becomes InvalidInput. "15" parses, while "", "1.5", " 15" or
                // a value beyond the Int range throws.
                val minutes = try {
                    currentState.value.frequencyForNumeric.value.toInt()
                } catch (e: Exception) {
                    throw UbiError.InvalidInput
                }
                // The typed value is converted through minutesToSeconds before it is compared with
                // the fn_dp seconds.
                val seconds = minutes.minutesToSeconds


                // The delay must be at least twice the channel's fn_dp interval.
                val fDp = channel.metadata.dict?.get(UbiChannelMetadataKey.fn_dp)?.seconds
                // A channel without an fn_dp entry sets no minimum delay. With fn_dp at 300
                // seconds, the delay must convert to at least 600 seconds.
                if (fDp != null && (seconds < (fDp * 2))) throw UbiError.InvalidInput
            }
        } else if (currentState.value.ruleType.value == UbiChannelRuleType.NO_DATA_CHECK) {
            // No-data checks validate only their chosen interval here. The fn_dp bound for these
            // intervals is applied only when building the picker options, through
            // isGreaterThanFnDp.
            currentState.value.frequencyForNoDataCheck.validate()
        }


        // Reached only when nothing above has thrown.
        next()
    } catch (e: java.lang.Exception) {
        // Any Exception is handed to the app's dialog dispatcher with the context. Nothing is
        // rethrown, so the launched coroutine completes normally and the user stays on this step.
        UbiApp.singleton.dialogEventDispatcher
            .showError(context, e)
    }
}
