/*
 * Builds the two-step Compose page that creates or edits one rule of a channel, along with the
 * handlers that switch each rule action on or off. The page reads the channel and rule from its
 * ViewModel, and a LaunchedEffect copies them into a UbiRuleDataForm held in remembered state.
 * Later edits write into that form's fields rather than assigning a new form. After each change
 * the handlers bump a shared Int counter, which the code uses to force the view to update, and
 * Part2 shows its form only once that counter is above zero. Most action toggles open a provider
 * dialog or check an account link, write the slot values and flip the slot's entry in the enabled
 * map. goAhead moves from Part1 to Part2 and, on Part2, checks the enabled actions and saves the
 * form as JSON on the IO dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.rememberScaffoldState
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_channel_action_provider.UbiChannelActionProviderData
import com.melrorio.android.iotconsole.components.ubi_channel_action_provider.UbiChannelActionProviderState
import com.melrorio.android.iotconsole.components.ubi_emails_provider.UbiEmailsWithTemplateProviderState
import com.melrorio.android.iotconsole.components.ubi_line_push_provider.Language
import com.melrorio.android.iotconsole.components.ubi_line_push_provider.UbiLinePushProviderData
import com.melrorio.android.iotconsole.components.ubi_line_push_provider.UbiLinePushProviderState
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.Region
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.UbiMobilesProviderState
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.checkOAuthAlexa
import com.melrorio.android.iotconsole.entities.account.checkOAuthLine
import com.melrorio.android.iotconsole.entities.account.checkOAuthWechat
import com.melrorio.android.iotconsole.entities.account.get
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.availableFields
import com.melrorio.android.iotconsole.entities.channel.v2.computedLabel
import com.melrorio.android.iotconsole.entities.local.UbiActionCommand
import com.melrorio.android.iotconsole.entities.phone_number.UbiGlobalPhoneNumber
import com.melrorio.android.iotconsole.entities.price.GetPricesOf
import com.melrorio.android.iotconsole.entities.price.UbiSMSPrice
import com.melrorio.android.iotconsole.entities.price.UbiVoiceCallPrice
import com.melrorio.android.iotconsole.entities.price.UbiWhatsAppPrice
import com.melrorio.android.iotconsole.entities.price.getPricesOf
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.entities.rule.computedLabel
import com.melrorio.android.iotconsole.entities.rule.computedValueWithPreferencesAndField
import com.melrorio.android.iotconsole.entities.rule.enum_.AllOf
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleAction
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionFrequency
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionFrequencyPickerOption
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleCriteria
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleFrequncy
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleType
import com.melrorio.android.iotconsole.entities.rule.enum_.key
import com.melrorio.android.iotconsole.entities.rule.enum_.label
import com.melrorio.android.iotconsole.entities.rule.saveRuleOfChannel
import com.melrorio.android.iotconsole.extensions.CreaditStyle
import com.melrorio.android.iotconsole.extensions.formatCredits
import com.melrorio.android.iotconsole.extensions.hour
import com.melrorio.android.iotconsole.extensions.minute
import com.melrorio.android.iotconsole.extensions.secondsToMinutes
import com.melrorio.android.iotconsole.extensions.startOfDay
import com.melrorio.android.iotconsole.extensions.string
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

// State-flow holders for the email, mobile, channel action and LINE push providers,
// each as a private mutable flow paired with a read-only view of it.

private val ubiEmailsWithTemplateProviderStateFlow = MutableStateFlow(UbiEmailsWithTemplateProviderState())
/**
 * These flows are top-level, so every page instance in the process collects the same provider
 * states. The page collects the read-only views and passes them to the toggle handlers, which call
 * open on the current state value.
 */
private val ubiEmailsWithTemplateProviderState = ubiEmailsWithTemplateProviderStateFlow.asStateFlow()
private val ubiMobilesProviderStateFlow = MutableStateFlow(UbiMobilesProviderState())
private val ubiMobilesProviderState = ubiMobilesProviderStateFlow.asStateFlow()
private val ubiChannelActionProviderStateFlow = MutableStateFlow(UbiChannelActionProviderState())
private val ubiChannelActionProviderState = ubiChannelActionProviderStateFlow.asStateFlow()
private val ubiLinePushProviderStateFlow = MutableStateFlow(UbiLinePushProviderState())
private val ubiLinePushProviderState = ubiLinePushProviderStateFlow.asStateFlow()

/**
 * The ViewModel is keyed by the channel id, the rule id and the rule type together, so pages for
 * different rules get separate ViewModels. Missing id, type or port arguments reach the ViewModel
 * as empty strings.
 */
@Composable
fun UbiChannelRulePageView(
    context: Context,
    arguments: Bundle?,
    onNavigateBack: () -> Unit,
    model: UbiChannelRulePageViewModel = viewModel<UbiChannelRulePageViewModel>(
        key = "${arguments?.getString("id")}/${arguments?.getString("type")}/${arguments?.getString("port")}",
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create ignores modelClass and builds a
            // UbiChannelRulePageViewModel for whatever class is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                UbiChannelRulePageViewModel(
                    context,
                    arguments?.getString("id") ?: "",
                    arguments?.getString("type") ?: "",
                    arguments?.getString("port") ?: ""
                ) as T
        }
    ),
) {

    val coroutineScope = rememberCoroutineScope()
    val scaffoldState = rememberScaffoldState()

    // The form starts as UbiRuleDataForm.empty. loadData and the toggle handlers write into its
    // fields rather than assigning a new form, so this state object stays the one shared by both
    // steps.
    val ruleDataForm = remember { mutableStateOf<UbiRuleDataForm>(UbiRuleDataForm.empty) }
    // Each page starts on Part1, and goAhead switches it to Part2.
    val currentStep = remember { mutableStateOf(RuleEditStep.Part1) }
    // Stays 0 until the first loadData finishes, which keeps Part2 on its placeholder. Every later
    // load and every action toggle adds 1, so views reading it recompose after in-place edits to
    // the form.
    val reloadCounter = remember { mutableStateOf(0) }

    // collectAsState turns the shared flows into Compose State, so a handler reads the provider
    // state current at the moment it runs.
    val emailsWithTemplateProviderState = ubiEmailsWithTemplateProviderState.collectAsState()
    val mobilesProviderState = ubiMobilesProviderState.collectAsState()
    val channelActionProviderState = ubiChannelActionProviderState.collectAsState()
    val linePushProviderState = ubiLinePushProviderState.collectAsState()


    val uiState = model.uiState()

    // Both are null until the ViewModel's state provides them, and both must be present before
    // anything is loaded or drawn.
    val channel = uiState.value.channel
    val rule = uiState.value.rule


    // A rule with an empty id is a new rule; otherwise it is being updated
    val title = channel?.let { ch ->
        val operation = if (rule?.ruleId?.isEmpty() == true) {
            context.getString(R.string.Rule_Operation_Create)
        } else {
            context.getString(
                R.string.Rule_Operation_Update, rule?.computedLabel(context)
                    ?: ""
            )
        }
        ch.computedLabel + " / " + operation + " "
    } ?: run {
        // Until the channel arrives, the title is the loading text.
        context.getString(R.string.Loading)
    }


    // Kept across recompositions and handed to both steps; it is set once the rule is saved.
    val navigateUpTriggered = remember { mutableStateOf(false) }

    // 当channel或rule变化时加载数据
    LaunchedEffect(channel, rule) {
        // The effect restarts whenever channel or rule changes. Each run copies the rule into the
        // same form again, replacing what was typed, and then adds 1 to reloadCounter so Part2
        // leaves its placeholder.
        if (channel != null && rule != null) {
            loadData(ruleDataForm, context, channel, rule)
            reloadCounter.value = reloadCounter.value + 1
        }
    }

    // 主界面
    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            UbiNavigationBar(
                title = title,
                // From Part2 the back button returns to Part1; from Part1 it leaves the page.
                backButtonCallback = BackStepOrNavigateAction(onNavigateBack, currentStep, reloadCounter),
                closeButtonCallback = NavigateBackSuspendAction(onNavigateBack),
                closeButtonIcon = R.drawable.multiply,
                closeButtonIconSize = 14.dp,
            )
        },
        content = { innerPaddings ->
            PageHelper.BuildPullRefreshBox(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPaddings),
                // Pulling does not reload: the form keeps what the user has entered.
                onRefresh = ContextNoOpSuspendAction(),
                content = {
                    // If the channel or rule is still null, nothing is drawn, leaving the refresh
                    // box empty. RuleEditContent shows the step held in currentStep.
                    channel?.let { ch ->
                        rule?.let { r ->
                            RuleEditContent(
                                channel = ch,
                                currentStep = currentStep,
                                ruleDataForm = ruleDataForm,
                                scope = coroutineScope,
                                rule = r,
                                context = context,
                                onNavigateBack = onNavigateBack,
                                navigateUpTriggered = navigateUpTriggered,
                                reloadCounter = reloadCounter,
                                emailsWithTemplateProviderState = emailsWithTemplateProviderState,
                                mobilesProviderState = mobilesProviderState,
                                linePushProviderState = linePushProviderState,
                                channelActionProviderState = channelActionProviderState,
                            ).Content()
                        }
                    }
                }
            )
        }
    )
}

/**
 * Returns the form held by the state, not a copy, so assignments through its fields change the
 * form that every holder of the state sees.
 */
internal fun ruleForm(state: MutableState<UbiRuleDataForm>): UbiRuleDataForm {
    return state.value
}

internal fun ruleEditStep(state: MutableState<RuleEditStep>): RuleEditStep {
    return state.value
}

internal fun readInt(state: MutableState<Int>): Int {
    return state.value
}

/**
 * Together with readInt, this makes up the counter bump used by onToggleCommand and
 * onToggleActionType.
 */
internal fun writeInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readBoolean(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Fills the rule form with the values of an existing rule.
private fun loadData(
    state: MutableState<UbiRuleDataForm>, context: Context, channel: UbiChannel, rule: UbiChannelRule) {
    // A missing rule type is read as NUMERIC. Every later branch keys off the type written here,
    // not off rule.ruleType.
    ruleForm(state).ruleType.value = rule.ruleType ?: UbiChannelRuleType.NUMERIC
    ruleForm(state).ruleName.value = rule.ruleName ?: ""
    // A NUMERIC rule with a delayed action frequency converts a Seconds frequency with
    // secondsToMinutes and stores it as text; any other frequency clears the text. NO_DATA_CHECK
    // and FIELD_NO_DATA_CHECK copy the frequency object unchanged into their own fields. In the
    // remaining cases the frequency fields are left as they were.
    if (ruleForm(state).ruleType.value == UbiChannelRuleType.NUMERIC &&
        (rule.actionFrequency == UbiChannelRuleActionFrequency.ALWAYS_DELAYED ||
            rule.actionFrequency == UbiChannelRuleActionFrequency.CHANGE_ONLY_DELAYED)
    ) (rule.frequency as? UbiChannelRuleFrequncy.Seconds)?.apply {
        ruleForm(state).frequencyForNumeric.value = seconds.secondsToMinutes.string
    } ?: run {
        ruleForm(state).frequencyForNumeric.value = ""
    } else if (ruleForm(state).ruleType.value == UbiChannelRuleType.NO_DATA_CHECK) ruleForm(state).frequencyForNoDataCheck.value = rule.frequency
    else if (ruleForm(state).ruleType.value == UbiChannelRuleType.FIELD_NO_DATA_CHECK) ruleForm(state).frequencyForFieldNoDataCheck.value = rule.frequency

    if (ruleForm(state).ruleType.value == UbiChannelRuleType.NUMERIC) {
        // Both field-based types offer the channel's available fields. The rule's field is matched
        // by key, falling back to the first option, or to UbiChannelField.empty() when the channel
        // has no fields.
        ruleForm(state).fieldOptions = channel.availableFields
        ruleForm(state).fieldForNumeric.value = ruleForm(state).fieldOptions.firstOrNull { it.key == rule.field }
            ?: if (ruleForm(state).fieldOptions.isNotEmpty()) ruleForm(state).fieldOptions[0] else UbiChannelField.empty()
    } else if (ruleForm(state).ruleType.value == UbiChannelRuleType.FIELD_NO_DATA_CHECK) {
        ruleForm(state).fieldOptions = channel.availableFields
        ruleForm(state).fieldForFieldNoDataCheck.value = ruleForm(state).fieldOptions.firstOrNull { it.key == rule.field }
            ?: if (ruleForm(state).fieldOptions.isNotEmpty()) ruleForm(state).fieldOptions[0] else UbiChannelField.empty()
    } else if (ruleForm(state).ruleType.value == UbiChannelRuleType.STATUS_FIELD) {
        // STATUS_FIELD keeps the rule's field as stored; a null field leaves the form's value
        // unchanged.
        rule.field?.apply { ruleForm(state).fieldForStatusField.value = this }
    }

    if (ruleForm(state).ruleType.value == UbiChannelRuleType.NUMERIC) {
        // A NUMERIC criterion must be one of the form's criteria options, otherwise GT is used.
        // Other types take the stored criterion only when it is not null.
        ruleForm(state).criteria.value = ruleForm(state).ruleCriteriaOptions.firstOrNull { it == rule.criteria }
            ?: UbiChannelRuleCriteria.GT
    } else if (rule.criteria != null) {
        ruleForm(state).criteria.value = rule.criteria
    }

    // This step must follow the field step, because the condition is converted using
    // fieldForNumeric. When isRequiredPresetOnly holds, the stored condition is kept as it is;
    // otherwise it goes through computedValueWithPreferencesAndField with that field. A null
    // condition becomes an empty string.
    if (ruleForm(state).ruleType.value == UbiChannelRuleType.NUMERIC) {
        if (rule.criteria?.isRequiredPresetOnly(context, channel, ruleForm(state).fieldForNumeric.value) == true)
            ruleForm(state).ruleCondition.value = rule.ruleCondition ?: ""
        else ruleForm(state).ruleCondition.value = rule.ruleCondition?.computedValueWithPreferencesAndField(
            context, ruleForm(state).fieldForNumeric.value
        ) ?: ""
    } else {
        ruleForm(state).ruleCondition.value = rule.ruleCondition ?: ""
    }

    // Both option lists come from AllOf for the rule type, and the second wraps each frequency
    // with its key and label for the picker. A stored frequency that is not among these options
    // falls back to CHANGE_ONLY.
    ruleForm(state).ruleActionFrequencyOptions = UbiChannelRuleActionFrequency.AllOf(ruleForm(state).ruleType.value)
    ruleForm(state).ruleActionFrequencyOptions2 = UbiChannelRuleActionFrequency.AllOf(ruleForm(state).ruleType.value).map {
        UbiChannelRuleActionFrequencyPickerOption(it, it.key, it.label)
    }
    ruleForm(state).actionFrequency.value = ruleForm(state).ruleActionFrequencyOptions.firstOrNull {
        it == rule.actionFrequency
    } ?: UbiChannelRuleActionFrequency.CHANGE_ONLY

    // Each of the form's slots is matched by action type against the rule's slots. When there is
    // no match, first throws and the catch turns that into null, so the slot stays as the form had
    // it. A match enables the slot and copies in its value and sub-value.
    for (slot in ruleForm(state).actionSlots.value) {
        try {
            rule.actionSlots.first { it.actionType == slot.actionType }
        } catch (e: Exception) {
            null
        }?.apply {
            ruleForm(state).actionSlotsEnabled = (ruleForm(state).actionSlotsEnabled.toMutableMap().apply {
                put(slot.actionType, true)
            })
            val slotIndex = ruleForm(state).actionSlots.value.indexOfFirst { it.actionType == slot.actionType }
            if (slotIndex != -1) {
                ruleForm(state).actionSlots.value[slotIndex].actionValue = (this.actionValue)
                ruleForm(state).actionSlots.value[slotIndex].actionSubValue = this.actionSubValue
            }
        }
    }

    // rStart and rEnd count minutes from midnight. A missing or zero end counts as 1440, the end
    // of the day, so 0 to 1440 means the whole day and leaves the time window off.
    val rStart = rule.rStart ?: 0
    val rEnd = if ((rule.rEnd ?: 0) == 0) (1440) else (rule.rEnd ?: 0)

    // Otherwise both ends become Dates at today's start of day plus the minutes, and the window is
    // switched on. Example: rStart 480 and rEnd 1020 give 08:00 and 17:00; rStart 60 with a null
    // end gives 01:00 through to the next midnight.
    if (!(rStart == 0 && rEnd == 1440)) {
        ruleForm(state).rStartEndEnabled.value = (true)
        ruleForm(state).rStart.value = (Calendar.getInstance().apply {
            this.time = Date().startOfDay
            add(Calendar.SECOND, rStart * 60)
        }.time)
        ruleForm(state).rEnd.value = (Calendar.getInstance().apply {
            this.time = Date().startOfDay
            add(Calendar.SECOND, rEnd * 60)
        }.time)
    }
    // A missing recover action reads as false.
    ruleForm(state).recoverAction.value = (rule.recoverAction?.getBool() ?: false)
}

/**
 * Moves the editor forward one step, or saves the rule when it is already on Part2. onRuleUpdated
 * runs only after a successful save.
 */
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
    // While loading is true the call does nothing. It is set to true after a successful save, so
    // later calls are ignored.
    if (loading.value) return

    val step = stepState.value
    // From Part1 it only switches to Part2 and increments the page index; nothing is validated or
    // saved.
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
        if (actions.size !in 1..5) {
            throw UbiError.RuleActionsInvalid
        }

        // The loading dialog and a 500 ms pause come before the form is converted to JSON, so
        // conversion errors also land in the catch with the dialog showing.
        UbiApp.singleton.dialogEventDispatcher.showLoading()
        delay(500)

        val json = ruleState.value.asJSONObject(context, channel)
        // The save runs on the IO dispatcher. If it throws, the snack and onRuleUpdated are
        // skipped and the error dialog is shown.
        withContext(Dispatchers.IO) {
            UbiChannelRule.saveRuleOfChannel(context, channel.channelId, rule.ruleId, json)
        }

        // An empty rule id means the rule was new, which selects the create message; otherwise the
        // update message names the rule by its computed label.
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
        // The finally block below also hides the loading dialog, so it is hidden on both the
        // success and the failure path.
        loading.value = false
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

/**
 * Draws the second step as a one-item lazy list holding RuleEditPart2ItemContent, or a loading
 * placeholder while reloadCounter is still 0. The start and end time-picker flags are remembered
 * here and passed down with the rest of the page state.
 */
@Composable
fun RuleEdit_Part2(
    reloadCounter: MutableState<Int>,
    ruleDataForm: MutableState<UbiRuleDataForm>,
    context: Context,
    scope: CoroutineScope,
    emailsWithTemplateProviderState: State<UbiEmailsWithTemplateProviderState>,
    mobilesProviderState: State<UbiMobilesProviderState>,
    linePushProviderState: State<UbiLinePushProviderState>,
    channel: UbiChannel,
    channelActionProviderState: State<UbiChannelActionProviderState>,
    navigateUpTriggered: MutableState<Boolean>,
    rule: UbiChannelRule,
    onNavigateBack: () -> Unit,
    currentStep: MutableState<RuleEditStep>,
) {

    // Flags for the start and end time dialogs. Kept at this level, they survive recomposition of
    // the list item.
    val showTimePickerBegin = remember { mutableStateOf(false) }
    val showTimePickerEnd = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Show the form once data has been loaded at least once; otherwise a placeholder.
        if (reloadCounter.value != 0) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                item {
                    RuleEditPart2ItemContent(
                        ruleDataForm,
                        context,
                        scope,
                        reloadCounter,
                        emailsWithTemplateProviderState,
                        mobilesProviderState,
                        linePushProviderState,
                        channel,
                        channelActionProviderState,
                        showTimePickerBegin,
                        showTimePickerEnd,
                        navigateUpTriggered,
                        rule,
                        onNavigateBack,
                        currentStep,
                    )
                }
            }
        } else {
            UbiLoadingPlaceHolderView()
        }
    }
}


// Prefixes each mobile number with its country flag when one is known.
private fun mobileNumbersWithFlag(mobileNumbers: List<String>): List<String> {
    // Keeps the order and count of the input. A number for which UbiGlobalPhoneNumber gives no
    // flag is returned unchanged.
    return mobileNumbers.map { number ->
        val phoneNumber = UbiGlobalPhoneNumber(number)
        val flag = phoneNumber.flag
        if (flag != null) {
            "$flag$number"
        } else {
            number
        }
    }
}

// Opens the email recipients editor for the email action and then records the outcome in the rule form.
suspend private fun onToggleEmail(
    context: Context,
    ruleFormState: MutableState<UbiRuleDataForm>,
    emailsWithTemplateProviderState: State<UbiEmailsWithTemplateProviderState>,
    forceUpdateState: MutableState<Int>,
) {
    // Any exception ends in the catch, which disables the email action and bumps the counter. This
    // includes first finding no email slot, a cancelled dialog or a template that is too long.
    try {
        // Get the email of current account
        val email = UbiAuthService.shared().currentAccount.value?.email ?: ""

        // Get the email action slot
        val emailAction =
            ruleFormState.value.actionSlots.value.first { it.actionType == UbiChannelRuleActionType.Email }
        // indexOf finds the first slot equal to emailAction, which is the same slot that first
        // returned.
        val emailActionIndex = ruleFormState.value.actionSlots.value.indexOf(emailAction)

        // Prepare the recipients for email action slot
        val emails = ruleFormState.value.actionSlots.value[emailActionIndex].actionValue.emails.toMutableList()

        // If there is no recipients yet, add the current account email as the first recipient
        val accountEmailAdded = emails.isEmpty()
        // With no saved recipients, the dialog is seeded with the account email. That is an empty
        // string when the current account or its email is null.
        if (accountEmailAdded) {
            emails.add(email)
        }

        // Get the message template for email action
        val template =
            (ruleFormState.value.actionSlots.value[emailActionIndex].actionSubValue.string) ?: ""

        // Show the dialog to input recipients and template
        val result = emailsWithTemplateProviderState.value.open(
            title = context.getString(UbiChannelRuleActionType.Email.label),
            initEmails = emails,
            initTemplate = template,
            templateTips = context.getString(R.string.UbiChannelRuleActionType_Email_TipsForCustomMessage)
        )

        // Any result other than Submit counts as a cancel, which the catch handles by disabling
        // the email action without an error dialog.
        if (result !is UbiEmailsWithTemplateProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }

        val newEmails = result.emails
        val newTemplate = result.customTemplate

        // The limit counts characters: a 101-character template raises MaxLengthExceed, disables
        // the action and shows the error.
        if (newTemplate.length > 100) {
            throw UbiError.MaxLengthExceed
        }

        // Store the submitted recipients and template in the email action slot
        val emailActionIndex2 =
            ruleFormState.value.actionSlots.value.firstOrNull { it.actionType == UbiChannelRuleActionType.Email }
                ?.let { ruleFormState.value.actionSlots.value.indexOf(it) } ?: return
        ruleFormState.value.actionSlots.value[emailActionIndex2].actionValue.emails = newEmails
        ruleFormState.value.actionSlots.value[emailActionIndex2].actionSubValue.string = newTemplate

        // A new map is assigned instead of the old one being changed in place, and the counter
        // bump then forces the view to update.
        val newEnabledEmailAction = ruleFormState.value.actionSlotsEnabled.toMutableMap()
        newEnabledEmailAction[UbiChannelRuleActionType.Email] = true
        ruleFormState.value.actionSlotsEnabled = newEnabledEmailAction.toMap()
        forceUpdateState.value = forceUpdateState.value + 1
    } catch (e: Exception) {
        val newEnabledEmailAction = ruleFormState.value.actionSlotsEnabled.toMutableMap()
        newEnabledEmailAction[UbiChannelRuleActionType.Email] = false
        ruleFormState.value.actionSlotsEnabled = newEnabledEmailAction.toMap()

        // Force update the view
        forceUpdateState.value = forceUpdateState.value + 1

        // A cancel leaves the action off without an error dialog; any other error is shown.
        if (e is UbiError.UserCancelled) {
            return
        }
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}

// Toggles the SMS action: asks for the mobile numbers, loads the prices and the
// account, asks for confirmation, and updates the rule form and its state.
// On any failure the SMS action is disabled again.
private suspend fun onToggleSMS(context: Context,
                                ruleForm: MutableState<UbiRuleDataForm>,
                                mobilesProvider: State<UbiMobilesProviderState>,
                                counter: MutableState<Int>) {
    try {
        // A null mobile, or the text "null", gives an empty default number.
        val defautNumber = if (UbiAuthService.shared().currentAccount.value?.mobile != null && UbiAuthService.shared().currentAccount.value?.mobile != "null") UbiAuthService.shared().currentAccount.value?.mobile ?: "" else ""

        val me = ruleForm.value
        val slots = me.actionSlots.value

        // When there is no SMS slot, index1 is -1 and slots[index1] throws, which the catch
        // handles by disabling SMS.
        val index1 = slots.indexOfFirst { it.actionType == UbiChannelRuleActionType.SMS }
        val oldSettings = slots[index1]
        val oldMobiles = oldSettings.actionValue.mobiles

        // Saved numbers are offered again; when there are none, the dialog starts with the account
        // number.
        val mobiles = if (oldMobiles.isEmpty()) listOf(defautNumber)
        else oldMobiles

        // China-region servers open the provider with Region.China, and all others with
        // Region.International.
        val result = mobilesProvider.value.open(
            if (UbiServer.current(context).isRegionChina()) Region.China
            else Region.International,
            context.getString(UbiChannelRuleActionType.SMS.label),
            mobiles
        )

        // Anything but Submit throws UserCancelled, which disables SMS without an error dialog.
        val smsMobiles = (result as? UbiMobilesProviderState.Result.Submit)?.result
            ?: throw UbiError.UserCancelled


        // The loading dialog covers only the price lookup, and finally hides it even when the
        // lookup throws.
        val prices = try {
            UbiApp.singleton.dialogEventDispatcher.showLoading()

            withContext(Dispatchers.IO) {
                UbiSMSPrice.GetPricesOf(context, smsMobiles)
            }

        } finally {
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
        }

        // The account is fetched only for the balance shown in the confirmation message.
        val account = withContext(Dispatchers.IO) { UbiAccount.get(context) }

        // Example: two numbers whose prices carry the same label at 1.5 credits each show that
        // label once and a total of 3.0 before formatCredits. The balance is formatted in the
        // fixed, rounded-down style.
        val confirmMessage = context.getString(
            R.string.RuleEdit_SMS_ConfirmMessage,
            mobileNumbersWithFlag(smsMobiles).joinToString(", "),
            prices.map { it.label }.distinct().joinToString(","),
            prices.sumOf { it.price }.formatCredits(),
            account.balance.formatCredits(CreaditStyle.Fixed_RoundDown)

        )

        val remarkConfirmed = UbiApp.singleton.dialogEventDispatcher.showConfirm(
            "",
            confirmMessage,
            context.getString(R.string.OK)
        )

        // Declining changes nothing: the slot keeps its old numbers, and the enabled flag and the
        // counter stay as they were.
        if (remarkConfirmed) {

            // The index is found again because the form may have changed while the dialogs were
            // open.
            val index2 = ruleForm.value.actionSlots.value.indexOfFirst { it.actionType == UbiChannelRuleActionType.SMS }
            if (index2 != -1) {
                val newSettings = ruleForm.value.actionSlots.value[index2]
                newSettings.actionValue.mobiles = smsMobiles

                ruleForm.value.actionSlotsEnabled = ruleForm.value.actionSlotsEnabled.toMutableMap().apply {
                    set(UbiChannelRuleActionType.SMS, true)
                }.toMap()

                counter.value++
            }
        }
    } catch (ex: Exception) {

        // Every failure, a cancel included, leaves SMS disabled and bumps the counter; only errors
        // other than UserCancelled reach the error dialog.
        ruleForm.value.actionSlotsEnabled = ruleForm.value.actionSlotsEnabled.toMutableMap().apply {
            set(UbiChannelRuleActionType.SMS, false)
        }.toMap()

        counter.value++

        if (ex !is UbiError.UserCancelled)
            UbiApp.singleton.dialogEventDispatcher.showError(context, ex)

    }
}

// Toggles the WhatsApp action: asks for mobile numbers, loads their prices, confirms the
// purchase and updates the rule form state, or switches the action off again on failure.
private suspend fun onToggleWhatsApp(
        context: Context,
        formState: MutableState<UbiRuleDataForm>,
        mobilesProviderState: State<UbiMobilesProviderState>,
        formAppearedToken: MutableState<Int>
) {
    try {
        // Same default rule as SMS: a null mobile or the text "null" becomes an empty string.
        val currentMobile =
                if (UbiAuthService.shared().currentAccount.value?.mobile != null &&
                        UbiAuthService.shared().currentAccount.value?.mobile != "null"
                ) {
                    UbiAuthService.shared().currentAccount.value?.mobile ?: ""
                } else ""
        val umr = formState.value.actionSlots.value
        val index = umr.indexOfFirst { it.actionType == UbiChannelRuleActionType.WhatsApp }
        // Saved numbers are reused; when there are none, the account number seeds the dialog.
        val serializedIndexes =
                umr[index].actionValue.mobiles.let {
                    if (it.isEmpty()) {
                        listOf(currentMobile)
                    } else it
                }
        // WhatsApp always uses Region.International, whatever the server region.
        val mobilesResult =
                mobilesProviderState.value.open(
                        region = Region.International,
                        title =
                                context.getString(
                                        UbiChannelRuleActionType.WhatsApp
                                                .label
                                ),
                        initMobiles = serializedIndexes
                )
        if (mobilesResult !is UbiMobilesProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }
        val whatsAppMobiles: List<String> = mobilesResult.result
        // The loading dialog wraps only the price lookup, and finally hides it on success or
        // failure.
        val whatsAppPricesResult =
                try {
                    UbiApp.singleton.dialogEventDispatcher.showLoading()
                    withContext(Dispatchers.IO) {
                        UbiWhatsAppPrice.getPricesOf(
                                context,
                                whatsAppMobiles
                        )
                    }
                } finally {
                    UbiApp.singleton.dialogEventDispatcher.hideLoading()
                }
        val account = withContext(Dispatchers.IO) { UbiAccount.get(context) }
        // Uses the same argument order as the SMS message: flagged numbers, distinct price labels,
        // summed price and the rounded-down balance.
        var confirmMessage = context.getString(
                R.string.RuleEdit_WhatsApp_ConfirmMessage,
                mobileNumbersWithFlag(whatsAppMobiles).joinToString(", "),
                whatsAppPricesResult.map { it.label }.distinct().joinToString(","),
                whatsAppPricesResult.sumOf { it.price }.formatCredits(),
                account.balance.formatCredits(CreaditStyle.Fixed_RoundDown)
        )
        val confirmResult =
                UbiApp.singleton.dialogEventDispatcher.showConfirm(
                        title = "",
                        message = confirmMessage,
                        okButtonText =
                                context.getString(
                                        R.string.OK
                                )
                )

        // A declined confirmation returns without touching the enabled flag, the numbers or the
        // counter.
        if (confirmResult.not()){
            return
        }


        // The slot is looked up again after the dialogs; if it is missing, nothing is written and
        // the counter is not bumped.
        formState.value.let { dataForm ->
            val whatsAppSlot =
                    dataForm.actionSlots.value.firstOrNull { it.actionType == UbiChannelRuleActionType.WhatsApp }
            if (whatsAppSlot != null) {
                dataForm.actionSlots.value[dataForm.actionSlots.value.indexOf(whatsAppSlot)]
                        .actionValue
                        .mobiles =
                        whatsAppMobiles
                formState.value.actionSlotsEnabled =
                        formState.value
                                .actionSlotsEnabled
                                .toMutableMap()
                                .apply { this[UbiChannelRuleActionType.WhatsApp] = true }
                                .toMap()
                formAppearedToken.value = formAppearedToken.value + 1
            }
        }
    } catch (ex: Exception) {
        // Any failure, a cancel included, switches WhatsApp off and bumps the counter; only errors
        // other than UserCancelled are shown.
        formState.value.actionSlotsEnabled =
                formState.value
                        .actionSlotsEnabled
                        .toMutableMap()
                        .apply { this[UbiChannelRuleActionType.WhatsApp] = false }
                        .toMap()
        formAppearedToken.value = formAppearedToken.value + 1
        if (ex !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
        }
    }
}

// Turns on the WeChat action slot: shows loading, checks the WeChat authorisation,
// fills the account's WeChat id into the action slot and reports any failure.
private suspend fun onToggleWechat(context: Context, formState: MutableState<UbiRuleDataForm>, counter: MutableState<Int>) {
    try {
        // The loading dialog and a 500 ms pause come first, and finally hides the dialog on every
        // path.
        UbiApp.singleton.dialogEventDispatcher.showLoading()

        delay(500)
        val account = withContext(Dispatchers.IO) { UbiAccount.get(context) }

        // The account fetch and the WeChat check both run on IO. Without a link, InvalidWechat
        // goes to the error dialog.
        val hasWechat = withContext(Dispatchers.IO) { account.checkOAuthWechat(context) }
        if (!hasWechat) throw UbiError.InvalidWechat

        // The enabled flag is set before the slot is filled. If a WeChat slot exists, it then
        // receives the account's openidWechat as its value.
        val mutablePrevValue = formState.value.actionSlotsEnabled.toMutableMap()
        mutablePrevValue[UbiChannelRuleActionType.Wechat] = true
        formState.value.actionSlotsEnabled = mutablePrevValue.toMap()   // refresh

        // get wechat action item
        val actionItem = formState.value.actionSlots.value.firstOrNull { it.actionType == UbiChannelRuleActionType.Wechat }
        if (actionItem != null) {
            val output = formState.value.actionSlots.value[formState.value.actionSlots.value.indexOf(actionItem)]
            output.actionValue.string = account.openidWechat
        }

        counter.value = counter.value + 1
    }
    catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
    finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

// Toggles the voice call action: asks for the mobile numbers, loads the prices and the
// account, asks for confirmation, and updates the rule form and its state.
private suspend fun onToggleVoiceCall(
    context: Context,
    state: MutableState<UbiRuleDataForm>,
    mobilesState: State<UbiMobilesProviderState>,
    counter: MutableState<Int>,
) {
    // The form object is read once here and used after every suspension below, so all later writes
    // go to this object.
    val ruleForm = state.value
    val ubiMobileProvider = mobilesState.value
    // Catch
    try {
        // Calculate mobiles
        var selfMobile = ""
        // A null mobile, or the text "null", leaves selfMobile empty.
        if (UbiAuthService.shared().currentAccount.value?.mobile != null) {
            if (UbiAuthService.shared().currentAccount.value?.mobile != "null") {
                selfMobile = UbiAuthService.shared().currentAccount.value?.mobile ?: ""
            }
        }
        val voiceCallIndex = ruleForm.actionSlots.value.indexOfFirst { item -> item.actionType == UbiChannelRuleActionType.Call }
        // Saved numbers are reused. When there are none, or there is no Call slot, the dialog
        // starts with the account number.
        val voiceCallMobiles = if (voiceCallIndex != -1) ruleForm.actionSlots.value[voiceCallIndex].actionValue.mobiles.ifEmpty { listOf(selfMobile) } else listOf(selfMobile)
        // Choose mobiles
        val actionRegion = if (UbiServer.current(context).isRegionChina()) Region.China else Region.International
        // Only Submit continues; any other result throws UserCancelled into the catch.
        when (val result = ubiMobileProvider.open(actionRegion, context.getString(UbiChannelRuleActionType.Call.label), voiceCallMobiles)) {
            is UbiMobilesProviderState.Result.Submit -> {
                // Get prices
                val selectedMobiles = result.result
                var prices: List<UbiVoiceCallPrice>
                // After a 500 ms pause the prices are loaded on IO, and finally hides the loading
                // dialog even if that throws.
                try {
                    UbiApp.singleton.dialogEventDispatcher.showLoading()
                    delay(500)
                    prices = withContext(Dispatchers.IO) { return@withContext UbiVoiceCallPrice.getPricesOf(context, selectedMobiles) }
                } finally {
                    UbiApp.singleton.dialogEventDispatcher.hideLoading()
                }
                // Get account
                val account = withContext(Dispatchers.IO){ return@withContext UbiAccount.get(context) }
                // Confirm
                val selectedMobilesText = mobileNumbersWithFlag(selectedMobiles).joinToString(", ")
                val label = prices.map { item -> item.label }.distinct().joinToString(",")
                // fold starts at 0.0 and adds each price; for example, 0.8 and 1.2 give 2.0 before
                // formatCredits.
                val totalPrice = prices.fold(0.0) { sum, cost -> sum + cost.price }.formatCredits()
                val balance = account.balance.formatCredits(CreaditStyle.Fixed_RoundDown)
                val message = context.getString(R.string.RuleEdit_Call_ConfirmMessage, selectedMobilesText, label, totalPrice, balance)
                var confirmed = UbiApp.singleton.dialogEventDispatcher.showConfirm(title = "", message = message, okButtonText = context.getString(R.string.OK))
                // Declining leaves the form and the counter unchanged.
                if (confirmed) {
                    // The index is looked up again after the dialogs; if the Call slot is missing,
                    // nothing is written.
                    val voiceCallIndex = ruleForm.actionSlots.value.indexOfFirst { item -> item.actionType == UbiChannelRuleActionType.Call }
                    if (voiceCallIndex != -1) {
                        // Update form data
                        ruleForm.actionSlots.value[voiceCallIndex].actionValue.mobiles = selectedMobiles
                        // Update state
                        val newEnabled = ruleForm.actionSlotsEnabled.toMutableMap(); newEnabled[UbiChannelRuleActionType.Call] = true
                        ruleForm.actionSlotsEnabled = newEnabled.toMap()
                        // Refresh form
                        counter.value++
                    }
                }
            }
            else -> {
                throw UbiError.UserCancelled
            }
        }
    } catch (error: Exception) {
        // Update state
        val newEnabled = ruleForm.actionSlotsEnabled.toMutableMap(); newEnabled[UbiChannelRuleActionType.Call] = false
        // Any failure, a cancel included, disables the call action and bumps the counter; only
        // errors other than UserCancelled are shown.
        ruleForm.actionSlotsEnabled = newEnabled.toMap()
        // Refresh form
        counter.value++
        // Show error
        if (error !is UbiError.UserCancelled) UbiApp.singleton.dialogEventDispatcher.showError(context, error)
    }
}

/**
 * Enables the Alexa action when the account has an Alexa link, with a loading dialog around the
 * check. Nothing is asked of the user and no slot value is written; only the enabled flag and the
 * counter change. Without a link, InvalidAlexa is reported through the error dialog, and finally
 * hides the loading dialog on every path.
 */
private suspend fun onToggleAlexa(context: Context, ruleForm: MutableState<UbiRuleDataForm>, actionSlotCount: MutableState<Int>) {
    try {
        UbiApp.singleton.dialogEventDispatcher.showLoading()

        // Get the user account.
        val account = withContext(Dispatchers.IO) { UbiAccount.get(context) }

        // Check if there is the Alexa account linked?
        val hasOAuth = withContext(Dispatchers.IO) { account.checkOAuthAlexa(context) }

        if (hasOAuth) {
            // Enable the Alexa action slot.
            val actionSlotsEnabled =
                ruleForm.value.actionSlotsEnabled.toMutableMap()
            actionSlotsEnabled[UbiChannelRuleActionType.Alexa] = true
            ruleForm.value.actionSlotsEnabled = actionSlotsEnabled.toMap()

            actionSlotCount.value++
        }
        else {
            throw UbiError.InvalidAlexa
        }
    }
    catch (error: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, error)
    }
    finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

/**
 * Lets the user pick a target channel and command for the Command action. The channel id is stored
 * in the slot's value and the stringified command in its sub-value. The dialog starts from the
 * slot's saved channel id, or from the current channel's id when none is saved. Any failure or
 * cancel disables the action and bumps the counter; only errors other than UserCancelled are
 * shown.
 */
private suspend fun onToggleCommand(
    channel: UbiChannel?,
    context: Context,
    state: MutableState<UbiRuleDataForm>,
    providerState: State<UbiChannelActionProviderState>,
    counter: MutableState<Int>
) {
    try {
        // first throws when there is no Command slot, which sends control to the catch.
        val actionSlot = ruleForm(state)
            .actionSlots
            .value
            .first { it.actionType == UbiChannelRuleActionType.Command }
        val actionSlotIndex = ruleForm(state)
            .actionSlots
            .value
            .indexOf(actionSlot)

        // show ui to select command
        val providerData =
            ruleForm(state)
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
                    // The saved sub-value is parsed back into a command with
                    // UbiActionCommand.fromString to preset the dialog.
                    UbiChannelActionProviderData(
                        it,
                        UbiActionCommand.fromString(
                            ruleForm(state)
                                .actionSlots
                                .value
                                .get(actionSlotIndex)
                                .actionSubValue
                                .string
                        )
                    )
                }

        // When both the saved id and the channel are null, providerData is null and so is the
        // result, which counts as a cancel.
        val result = providerData?.let { providerState.value.open(providerData) }
        // no data or anything but a submit counts as a cancel
        if (result !is UbiChannelActionProviderState.Result.Submit) throw UbiError.UserCancelled

        val selectedChannelId = result.result.selectedChannelId
        val selectedCommand = result.result.selectedCommand.commandObject.stringify()

        // update actionValue
        ruleForm(state)
            .actionSlots
            .value
            .get(actionSlotIndex)
            .actionValue
            .string = selectedChannelId

        // update actionSubValue
        ruleForm(state)
            .actionSlots
            .value
            .get(actionSlotIndex)
            .actionSubValue
            .string = selectedCommand

        // update actionSlotsEnabled
        val copy = ruleForm(state).actionSlotsEnabled.toMutableMap()
        copy[UbiChannelRuleActionType.Command] = true
        ruleForm(state).actionSlotsEnabled = copy.toMap()
        writeInt(counter, readInt(counter) + 1)

    } catch (exception: Exception) {
        val copy = ruleForm(state).actionSlotsEnabled.toMutableMap()
        copy[UbiChannelRuleActionType.Command] = false
        ruleForm(state).actionSlotsEnabled = copy.toMap()
        writeInt(counter, readInt(counter) + 1)
        if (exception !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(
                context,
                exception
            )
        }
    }
}

/**
 * Routes an action switch to the matching handler. Enabling APP needs no input; it just sets the
 * flag and bumps the counter. The other types go to their handlers, which set the flag and bump
 * the counter themselves, and HTTP does nothing. Disabling any type only clears its flag and bumps
 * the counter, leaving the slot's stored values in place.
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
            UbiChannelRuleActionType.APP -> {
                val copy = ruleForm(state).actionSlotsEnabled.toMutableMap()
                copy[type] = true
                ruleForm(state).actionSlotsEnabled = copy.toMap()
                writeInt(counter, readInt(counter) + 1)
            }
            UbiChannelRuleActionType.Email -> {
                onToggleEmail(
                    context = context,
                    ruleFormState = state,
                    emailsWithTemplateProviderState = emailState,
                    forceUpdateState = counter,
                )
            }
            UbiChannelRuleActionType.SMS -> {
                onToggleSMS(
                    context = context,
                    ruleForm = state,
                    mobilesProvider = mobilesState,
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
                    formState = state,
                    counter = counter,
                )
            }
            UbiChannelRuleActionType.WhatsApp -> {
                onToggleWhatsApp(
                    context = context,
                    formState = state,
                    mobilesProviderState = mobilesState,
                    formAppearedToken = counter,
                )
            }
            UbiChannelRuleActionType.Line -> {
                onToggleLinePush(
                    context = context,
                    rule = state,
                    linePushProvider = linePushState,
                    ruleFormIndex = counter,
                )
            }
            UbiChannelRuleActionType.Alexa -> {
                onToggleAlexa(
                    context = context,
                    ruleForm = state,
                    actionSlotCount = counter,
                )
            }
            UbiChannelRuleActionType.Command -> {
                onToggleCommand(
                    channel = channel,
                    context = context,
                    state = state,
                    providerState = providerState,
                    counter = counter,
                )
            }
            // HTTP is not offered by the editor: its toggle is never enabled.
            UbiChannelRuleActionType.HTTP -> {
            }
        }
    }
    // disable sequence
    else {
        val copy = ruleForm(state).actionSlotsEnabled.toMutableMap()
        copy[type] = false
        ruleForm(state).actionSlotsEnabled = copy.toMap()
        writeInt(counter, readInt(counter) + 1)
    }
}

// Start and end time of a rule, each editable through a time picker dialog.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UbiDatePicker(
    showTimePickerBegin: MutableState<Boolean>,
    showTimePickerEnd: MutableState<Boolean>,
    ruleDataForm: MutableState<UbiRuleDataForm>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The picker state is remembered only while the dialog is shown, so each opening starts
        // from the current rStart hour and minute, in 24-hour format.
        if (showTimePickerBegin.value) {
            val timePickerState = rememberTimePickerState(
                initialHour = ruleDataForm.value.rStart.value.hour,
                initialMinute = ruleDataForm.value.rStart.value.minute,
                is24Hour = true,
            )
            // A DatePickerDialog serves as the frame for a TimePicker. Its buttons and its
            // dismissal use the callbacks built by UbiDatePickerStartConfirm and
            // UbiDatePickerStartDismiss.
            DatePickerDialog(
                onDismissRequest = UbiDatePickerStartDismiss(showTimePickerBegin),
                confirmButton = {
                    TextButton(onClick = UbiDatePickerStartConfirm(timePickerState, ruleDataForm, showTimePickerBegin)) {
                        RuleOkTextButtonLabel()
                    }
                },
                dismissButton = {
                    TextButton(onClick = UbiDatePickerStartDismiss(showTimePickerBegin)) {
                        RuleCancelTextButtonLabel()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = DatePickerDefaults.colors(
                    containerColor = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                )
            ) {
                TimePicker(
                    state = timePickerState,
                    modifier = Modifier
                        .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
                        .padding(16.dp)
                        .wrapContentSize()
                        .align(Alignment.CenterHorizontally)
                )
            }
        }
        // The end dialog mirrors the start one, reading rEnd and using its own flag and callbacks.
        if (showTimePickerEnd.value) {
            val timePickerStateEnd = rememberTimePickerState(
                initialHour = ruleDataForm.value.rEnd.value.hour,
                initialMinute = ruleDataForm.value.rEnd.value.minute,
                is24Hour = true,
            )
            DatePickerDialog(
                onDismissRequest = UbiDatePickerEndDismiss(showTimePickerEnd),
                confirmButton = {
                    TextButton(onClick = UbiDatePickerEndConfirm(timePickerStateEnd, ruleDataForm, showTimePickerEnd)) {
                        RuleOkTextButtonLabelSecond()
                    }
                },
                dismissButton = {
                    TextButton(onClick = UbiDatePickerEndDismiss(showTimePickerEnd)) {
                        RuleCancelTextButtonLabelSecond()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = DatePickerDefaults.colors(
                    containerColor = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                )
            ) {
                TimePicker(
                    state = timePickerStateEnd,
                    modifier = Modifier
                        .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
                        .padding(16.dp)
                        .wrapContentSize()
                        .align(Alignment.CenterHorizontally)
                )
            }
        }

        // The start and end halves share the row width equally through their weights.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(end = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            Text(
                text = stringResource(id = ruleDataForm.value.rStart.label)
            )
            Spacer(modifier = Modifier.weight(1f))

            // Hour and minute are zero-padded to two digits, so 8:05 shows as 08:05 and 17:30
            // stays 17:30.
            Text(
                text = "${
                    "${ruleDataForm.value.rStart.value.hour}".padStart(2, '0')
                }:${
                    ruleDataForm.value.rStart.value.minute
                        .toString().padStart(2, '0')
                }",
                modifier = Modifier
                    .background(
                        UbiAppStyle.styleSheet.melroRioRopeColor, RoundedCornerShape(8.dp)
                    )
                    .padding(5.dp)
                    .clickable {
                        // Tapping the time sets the flag, which opens the start picker above on
                        // the next composition.
                        showTimePickerBegin.value = true
                    }
            )

        }
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            Text(
                text = stringResource(id = ruleDataForm.value.rEnd.label)
            )

            Spacer(modifier = Modifier.weight(1f))

            Text(
                text = "${
                    "${ruleDataForm.value.rEnd.value.hour}".padStart(2, '0')
                }:${
                    ruleDataForm.value.rEnd.value.minute.toString().padStart(2, '0')
                }", modifier = Modifier
                    .background(UbiAppStyle.styleSheet.melroRioRopeColor, RoundedCornerShape(8.dp))
                    .padding(5.dp)
                    .clickable {
                        showTimePickerEnd.value = true
                    }
            )
        }

    }
}

// Toggles the LINE push action: checks the LINE login behind a loading dialog, opens the LINE
// push provider, stores the result in the rule's action slot and enables the slot. On failure
// the slot is disabled and, unless the user cancelled, an error dialog is shown.
private suspend fun onToggleLinePush(
    context: Context,
    rule: MutableState<UbiRuleDataForm>,
    linePushProvider: State<UbiLinePushProviderState>,
    ruleFormIndex: MutableState<Int>,
) {
    try {
        // The inner try hides the loading dialog before the LINE provider opens, so the dialog
        // covers only the login check.
        try {
            UbiApp.singleton.dialogEventDispatcher.showLoading()
            // Any failure while checking, network errors included, is reported as InvalidLinePush,
            // the same as an unlinked account.
            val isAuthed = try {
                withContext(Dispatchers.IO) {
                    UbiAccount.get(context).checkOAuthLine(context)
                }
            } catch (e: Exception) {
                throw UbiError.InvalidLinePush
            }
            if (!isAuthed) {
                throw UbiError.InvalidLinePush
            }
        } finally {
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
        }
        val index = rule.value.actionSlots.value.indexOfFirst { it.actionType == UbiChannelRuleActionType.Line  }
        // Without a Line slot there is nowhere to store the result, so this also counts as
        // InvalidLinePush.
        if (index == -1) { throw UbiError.InvalidLinePush }
        // The saved language text is parsed with Language.fromValue. An unknown value falls back
        // to EN, and a missing one tries "en" before EN.
        val lang = rule.value.actionSlots.value[index].actionValue.string?.let { Language.fromValue(it) ?: Language.EN } ?: Language.fromValue("en") ?: Language.EN
        // A missing template becomes an empty string.
        val template = rule.value.actionSlots.value[index].actionSubValue.string.orEmpty()
        val linePushProviderData = UbiLinePushProviderData(
            language = lang,
            template = template,
        )
        when (val result = linePushProvider.value.open(linePushProviderData)) {
            is UbiLinePushProviderState.Result.Submit -> {
                // The chosen language is stored by its raw value in actionValue and the template
                // in actionSubValue, the same fields read above.
                rule.value.actionSlots.value[index].actionValue.string = result.result.language.rawValue
                rule.value.actionSlots.value[index].actionSubValue.string = result.result.template
            }
            else -> {
                throw UbiError.UserCancelled
            }
        }
        // The flag is enabled only after a Submit. Cancels and errors go to the catch, which
        // disables it and bumps the counter.
        rule.value.actionSlotsEnabled = rule.value.actionSlotsEnabled.toMutableMap().apply {
            this[UbiChannelRuleActionType.Line] = true
        }.toMap()
        ruleFormIndex.value += 1
    } catch (throwable: Exception) {
        rule.value.actionSlotsEnabled = rule.value.actionSlotsEnabled.toMutableMap().apply {
            this[UbiChannelRuleActionType.Line] = false
        }.toMap()
        ruleFormIndex.value += 1
        if (throwable !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, throwable)
        }
    }
}
