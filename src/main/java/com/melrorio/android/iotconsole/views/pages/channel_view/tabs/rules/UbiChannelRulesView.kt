/*
 * Shows a channel's rules inside a pull-to-refresh scaffold and lets the user add, open or delete
 * a rule. Rule data sits in the top-level `rules` state, which loadChannelRules replaces as a
 * whole. The composable starts two channel-keyed effects, one for menu setup and rule loading and
 * one that calls loadChannelRules. The suspend helpers below drive dialogs through
 * `UbiApp.singleton.dialogEventDispatcher` and the confirmations provider. A user dismissal is
 * raised as `UbiError.UserCancelled` and caught locally, so cancelling shows no error.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.isSupportUSBPowerSupply
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.entities.rule.emptyForFieldNoDataCheck
import com.melrorio.android.iotconsole.entities.rule.emptyForNoDataCheck
import com.melrorio.android.iotconsole.entities.rule.emptyForNumeric
import com.melrorio.android.iotconsole.entities.rule.emptyForUSBPowerDown
import com.melrorio.android.iotconsole.entities.rule.isDefaultRule
import com.melrorio.android.iotconsole.entities.rule.computedLabel
import com.melrorio.android.iotconsole.entities.rule.All
import com.melrorio.android.iotconsole.entities.rule.delete
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleFrequncy
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * Held at file level, so one confirmations state is shared by every instance of this view for the
 * life of the process rather than per composition.
 */
private val ubiSystemConfirmationsProviderStateFlow: MutableStateFlow<UbiSystemConfirmationsProviderState> =
    MutableStateFlow(UbiSystemConfirmationsProviderState())
/**
 * Read-only view that the composable collects, so replacing the flow's value triggers
 * recomposition.
 */
private val ubiSystemConfirmationsProviderState: StateFlow<UbiSystemConfirmationsProviderState> =
    ubiSystemConfirmationsProviderStateFlow.asStateFlow()

/**
 * Null until the first successful load; shared across channels, so after a channel switch the
 * previous channel's list stays until the new fetch assigns a value.
 */
val rules: MutableState<List<UbiChannelRule>?> = mutableStateOf(null)
val reloadCounter: MutableState<Int> = mutableStateOf(0)

@Composable
fun UbiChannelRulesView(
    modifier: Modifier = Modifier,
    channel: UbiChannel,
    onNavigate: (String) -> Unit,
    onReloadChannel: suspend (context: Context) -> Unit,
) {
    val context = LocalContext.current
    // Tied to this composition, so work launched through it by the menu or the content is
    // cancelled when the view leaves.
    val coroutineScope = rememberCoroutineScope()
    val scaffoldState = rememberScaffoldState()

    // 获取 ubiSystemConfirmationsProvider
    val systemConfirmationsProviderState = ubiSystemConfirmationsProviderState.collectAsState()

    // Runs when the view enters composition and again whenever the channel changes: sets up the
    // page menu, loads the rules and then reloads them on every RulesChanged event. The rule
    // fetches are moved to IO so the network calls stay off the main thread.
    LaunchedEffect(channel) {
        // withContext suspends until the menu setup returns, so the menu is always set up before
        // any rule fetch in this effect begins.
        withContext(Dispatchers.Main) {
            AddRuleMenuSetup(coroutineScope, context, channel, onNavigate, systemConfirmationsProviderState).run()
        }

        withContext(Dispatchers.IO) {
            ReloadRulesAction(context, channel).run()
            // Runs only after ReloadRulesAction.run() has returned, because both calls are
            // sequential in the same IO block.
            RulesEventListener(context, channel).run()
        }
    }

    // Restarts whenever the channel changes, so the list follows the shown channel. On first
    // composition and on each change it runs alongside the effect above.
    LaunchedEffect(channel) {
        withContext(Dispatchers.IO) {
            loadChannelRules(context = context, channelId = channel.channelId)
        }
    }

    // Keyed on Unit, so it is set up once when the view enters composition and disposed only when
    // it leaves, not when the channel changes.
    DisposableEffect(Unit, effect = ReloadCounterDisposeEffect)

    // Scaffold
    Scaffold(scaffoldState = scaffoldState) { innerPaddings ->
        return@Scaffold PageHelper.BuildPullRefreshBox(
            modifier = modifier
                .fillMaxSize()
                .padding(innerPaddings),
            onRefresh = onReloadChannel,
        ) {
            UbiChannelRulesViewContent(channel, coroutineScope, context, onNavigate, systemConfirmationsProviderState)
        }
    }
}

//
// Utility
//
suspend fun loadChannelRules(context: Context, channelId: String) {
    // A failed fetch leaves `rules` at its previous value, null or the old list, and only shows an
    // error dialog.
    try {
        rules.value = UbiChannelRule.All(
            context = context,
            channelId = channelId,
        )
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the effect, on a channel change or when the view is left,
        // ends quietly instead of reaching the error dialog below.
        throw e
    } catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}

suspend fun onClickAddRule(
    context: Context,
    channel: UbiChannel,
    onNavigate: (String) -> Unit,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
) {
    try {
        // Null when the metadata has no dict or the dict has no fn_dp entry; the templates then
        // keep their own frequency.
        val seconds = channel.metadata.dict?.get(UbiChannelMetadataKey.fn_dp)?.seconds

        val ruleForNoDataCheck = UbiChannelRule.emptyForNoDataCheck(seconds)

        // Raises the template's interval to at least the channel's value: with a template of 300
        // and a channel value of 600 the rule gets 600, and with a template of 900 it keeps 900.
        if (seconds != null && ruleForNoDataCheck.frequency is UbiChannelRuleFrequncy.Seconds) {
            ruleForNoDataCheck.frequency = UbiChannelRuleFrequncy.Seconds(max((ruleForNoDataCheck.frequency as UbiChannelRuleFrequncy.Seconds).seconds, seconds))
        }

        val optionForNoDataCheck = UbiSystemConfirmationsProviderState.Option(
            label = context.getString(R.string.Rule_Operation_CreateForNoDataCheck),
            raw = ruleForNoDataCheck
        )

        val ruleForFieldNoDataCheck = UbiChannelRule.emptyForFieldNoDataCheck(seconds)

        if (seconds != null && ruleForFieldNoDataCheck.frequency is UbiChannelRuleFrequncy.Seconds) {
            ruleForFieldNoDataCheck.frequency = UbiChannelRuleFrequncy.Seconds(max((ruleForFieldNoDataCheck.frequency as UbiChannelRuleFrequncy.Seconds).seconds, seconds))
        }

        val optionForFieldNoDataCheck = UbiSystemConfirmationsProviderState.Option(
            label = context.getString(R.string.Rule_Operation_CreateForFieldNoDataCheck),
            raw = ruleForFieldNoDataCheck
        )

        // Used as a fixed template with no frequency adjustment, unlike the two no-data-check
        // templates above.
        val ruleForNumeric = UbiChannelRule.emptyForNumeric

        val optionForNumeric = UbiSystemConfirmationsProviderState.Option(
            label = context.getString(R.string.Rule_Operation_CreateForNumeric),
            raw = ruleForNumeric
        )

        val ruleForUSBPowerDown = UbiChannelRule.emptyForUSBPowerDown

        val optionForUSBPowerDown = UbiSystemConfirmationsProviderState.Option(
            label = context.getString(R.string.Rule_Operation_CreateForUSBPowerDown),
            raw = ruleForUSBPowerDown
        )

        // Offers four choices when the channel supports a USB power supply, otherwise three,
        // leaving out the USB power-down option.
        val options = if(channel.isSupportUSBPowerSupply(context)) {
            listOf(optionForNoDataCheck, optionForFieldNoDataCheck, optionForNumeric, optionForUSBPowerDown)
        }else{
            listOf(optionForNoDataCheck, optionForFieldNoDataCheck, optionForNumeric)
        }

        // Suspends until the user picks an option or dismisses the dialog.
        val result = systemConfirmationsProviderState.open(
            title = "",
            options = options,
        )

        if (result is UbiSystemConfirmationsProviderState.Result.Submit) {
            // Safe cast: if an option's raw value is not a rule, the submit does nothing.
            val rule = result.option.raw as? UbiChannelRule
            if (rule != null) {
                onNavigate(
                    UbiNavRoute.channelRule.urlTasks(channel.channelId, "0", rule.ruleType?.rawValue)
                )
            }
        } else {
            // Turns a dismissal into an exception so it goes through the catch, which stays silent
            // for this error type.
            throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}

suspend fun navigateToRuleDetail(context: Context, channel: UbiChannel, rule: UbiChannelRule, onNavigate: (String) -> Unit) {
    // Default rules are never opened; the user only gets a tip snack.
    if (rule.isDefaultRule()) {
        UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Rule_Default_Tips))
    } else {
        val eventDispatcher = UbiApp.singleton.dialogEventDispatcher
        try {
            eventDispatcher.showLoading()
            // Keeps the loading indicator up for 500 ms before navigating; finally hides it
            // whether navigation succeeds or throws.
            delay(500)
            onNavigate(UbiNavRoute.channelRule.urlTasks(channel.channelId, rule.ruleId, "0"))
        } catch (e: Exception) {
            eventDispatcher.showError(context, e)
        } finally {
            eventDispatcher.hideLoading()
        }
    }
}

suspend fun deleteRule(context: Context, rule: UbiChannelRule) {
    try {
        // Suspends until the user answers; the message embeds the rule's computed label.
        val confirmed = UbiApp.singleton.dialogEventDispatcher.showConfirm(
            message = context.getString(R.string.Rule_Operation_Remove_Confirm, rule.computedLabel(context)),
            okButtonText = context.getString(R.string.Confirm)
        )
        if (confirmed) {
            // Loading is shown only after confirmation, but the finally below calls hideLoading on
            // every path, including cancel.
            UbiApp.singleton.dialogEventDispatcher.showLoading()

            delay(500)

            // If deletion throws, the event and success snack are skipped and the error dialog is
            // shown instead.
            rule.delete(context)

            // Sent only after the delete has returned, so any reload triggered by this event
            // fetches a list that already lacks the rule.
            UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.RulesChanged)

            UbiApp.singleton.dialogEventDispatcher.showSnack(
                context.getString(R.string.Rule_Operation_Remove_Success, rule.computedLabel(context))
            )
        } else {
            throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
