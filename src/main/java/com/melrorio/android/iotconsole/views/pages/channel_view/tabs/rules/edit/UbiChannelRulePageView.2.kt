package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_channel_action_provider.UbiChannelActionProviderState
import com.melrorio.android.iotconsole.components.ubi_emails_provider.UbiEmailsWithTemplateProviderState
import com.melrorio.android.iotconsole.components.ubi_line_push_provider.UbiLinePushProviderState
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.UbiMobilesProviderState
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar
import com.melrorio.android.iotconsole.entities.channel.v2.getComputedLabel
import com.melrorio.android.iotconsole.entities.rule.computedLabel
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A read-only view of the provider flow, so this page can collect it but cannot emit into it.
 */
private val ubiEmailsWithTemplateProviderState: StateFlow<UbiEmailsWithTemplateProviderState> =
    ubiEmailsWithTemplateProviderStateFlow.asStateFlow()

private val ubiMobilesProviderState: StateFlow<UbiMobilesProviderState> =
    ubiMobilesProviderStateFlow.asStateFlow()

private val ubiChannelActionProviderState: StateFlow<UbiChannelActionProviderState> =
    ubiChannelActionProviderStateFlow.asStateFlow()

private val ubiLinePushProviderState: StateFlow<UbiLinePushProviderState> =
    ubiLinePushProviderStateFlow.asStateFlow()


/**
 * The ViewModel is keyed by the rule id, so pages for different rules get separate ViewModels.
 * Missing id, type or port arguments reach the ViewModel as empty strings.
 */
@Composable
fun UbiChannelRulePageView(
    context: Context,
    arguments: Bundle?,
    onNavigateBack: () -> Unit,
    model: UbiChannelRulePageViewModel = viewModel<UbiChannelRulePageViewModel>(
        key = arguments?.getString("id"),
        factory = object : ViewModelProvider.Factory {
            // The cast holds only because this factory is used solely for
            // UbiChannelRulePageViewModel requests.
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

    // The form stays empty until loadData fills it from the loaded channel and rule.
    val ruleDataForm = remember { mutableStateOf<UbiRuleDataForm>(UbiRuleDataForm.empty) }
    // The editor always opens on the first step.
    val currentStep = remember { mutableStateOf(RuleEditStep.Part1) }
    val reloadCounter = remember { mutableStateOf(0) }

    // Each new provider state triggers a recomposition. The same collected states are passed to
    // whichever step is showing.
    val emailsWithTemplateProviderState = ubiEmailsWithTemplateProviderState.collectAsState()
    val mobilesProviderState = ubiMobilesProviderState.collectAsState()
    val channelActionProviderState = ubiChannelActionProviderState.collectAsState()
    val linePushProviderState = ubiLinePushProviderState.collectAsState()


    // channel and rule are read from this state on every recomposition, so they always reflect the
    // latest state value.
    val uiState = model.uiState()

    val channel = uiState.value.channel
    val rule = uiState.value.rule


    // A rule with an empty id is a new rule; otherwise it is being updated
    val title = channel?.let { ch ->
        val operation = if (rule?.ruleId?.isEmpty() == true) {
            // Only an explicitly empty ruleId counts as creation. A null rule gives a null ruleId,
            // which falls through to the update wording with an empty label.
            context.getString(R.string.Rule_Operation_Create)
        } else {
            context.getString(
                R.string.Rule_Operation_Update, rule?.computedLabel(context)
                    ?: ""
            )
        }
        // For example, a channel labelled "Lab" and a rule update gives "Lab / <update text> ",
        // with a trailing space.
        ch.getComputedLabel() + " / " + operation + " "
    } ?: run {
        // The title reads as loading until the channel arrives, whatever the rule's state.
        context.getString(R.string.Loading)
    }


    // Kept across recompositions and handed to goToNext on every step.
    val navigateUpTriggered = remember { mutableStateOf(false) }

    // 当channel或rule变化时加载数据
    LaunchedEffect(channel, rule) {
        // Nothing loads until both channel and rule are present. The effect restarts whenever
        // either one changes, so a new rule reloads the form.
        if (channel != null && rule != null) {
            loadData(ruleDataForm, context, channel, rule)
            // The counter is bumped only after loadData returns, so the step templates, which take
            // reloadCounter as a parameter, re-read a form that is already filled.
            reloadCounter.value = reloadCounter.value + 1
        }
    }

    // 主界面
    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            UbiNavigationBar(
                leftIconResId = R.drawable.multiply,
                leftIconSize = 14.dp,
                onLeftClick = { onNavigateBack() },
                middleText = title,
                onCenterClick = {
                    if (currentStep.value != RuleEditStep.Part1) {
                        currentStep.value = RuleEditStep.Part1
                        // Going back to Part1 also bumps the counter, so Template1 refreshes from
                        // the form instead of keeping the state of the step it left.
                        reloadCounter.value++
                    } else {
                        // From Part1 there is no earlier step, so the centre tap leaves the page.
                        onNavigateBack()
                    }
                }
            )
        },
        content = { innerPaddings ->
            PageHelper.BuildPullRefreshBox(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPaddings),
                onRefresh = {
                },
                refreshableContent = {

                    when (currentStep.value) {
                        RuleEditStep.Part1 -> {
                            // If the channel or rule is still null, this step draws nothing,
                            // leaving the refresh box empty.
                            channel?.let { ch ->
                                rule?.let { r ->
                                    Template1(
                                        coroutineScope,
                                        context,
                                        channel = ch,
                                        ruleDataForm = ruleDataForm,
                                        rule = r,
                                        onNext = {

                                            goToNext(
                                                currentStep,
                                                ruleDataForm,
                                                context,
                                                onNavigateBack,
                                                navigateUpTriggered,
                                                reloadCounter
                                            )

                                        },
                                        onNavigateBack = onNavigateBack,
                                        step = currentStep,
                                        reloadCounter = reloadCounter.value,
                                        ubiEmailsWithTemplateProviderState = emailsWithTemplateProviderState,
                                        ubiMobilesProviderState = mobilesProviderState,
                                        ubiLinePushProviderState = linePushProviderState,
                                        ubiChannelActionProviderState = channelActionProviderState,
                                    )
                                }
                            }
                        }

                        RuleEditStep.Part2 -> {
                            // As in Part1, this step draws nothing until both channel and rule are
                            // loaded.
                            channel?.let { ch ->
                                rule?.let { r ->
                                    Template2(
                                        coroutineScope,
                                        context,
                                        channel = ch,
                                        ruleDataForm = ruleDataForm,
                                        rule = r,
                                        onPrev = { goToPrev(currentStep) },
                                        onNext = {

                                            goToNext(
                                                currentStep,
                                                ruleDataForm,
                                                context,
                                                onNavigateBack,
                                                navigateUpTriggered,
                                                reloadCounter
                                            )
                                        },
                                        step = currentStep,
                                        reloadCounter = reloadCounter.value,
                                        ubiEmailsWithTemplateProviderState = emailsWithTemplateProviderState,
                                        ubiMobilesProviderState = mobilesProviderState,
                                        ubiLinePushProviderState = linePushProviderState,
                                        ubiChannelActionProviderState = channelActionProviderState,
                                    )
                                }
                            }
                        }

                        RuleEditStep.Part3 -> {
                            // As in Part1, this step draws nothing until both channel and rule are
                            // loaded.
                            channel?.let { ch ->
                                rule?.let { r ->
                                    Template3(
                                        coroutineScope,
                                        context = context,
                                        channel = ch,
                                        ruleDataForm = ruleDataForm,
                                        rule = r,
                                        onPrev = { goToPrev(currentStep) },
                                        onNext = {

                                            goToNext(
                                                currentStep,
                                                ruleDataForm,
                                                context,
                                                onNavigateBack,
                                                navigateUpTriggered,
                                                reloadCounter
                                            )

                                        },
                                        step = currentStep,
                                        reloadCounter = reloadCounter.value,
                                        ubiEmailsWithTemplateProviderState = emailsWithTemplateProviderState,
                                        ubiMobilesProviderState = mobilesProviderState,
                                        ubiLinePushProviderState = linePushProviderState,
                                        ubiChannelActionProviderState = channelActionProviderState,
                                    )
                                }
                            }
                        }
                    }

                }
            )
        }
    )
}
