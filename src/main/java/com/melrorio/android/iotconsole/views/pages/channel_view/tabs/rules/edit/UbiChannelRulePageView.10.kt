package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.Region
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.UbiMobilesProviderState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.get
import com.melrorio.android.iotconsole.entities.price.UbiVoiceCallPrice
import com.melrorio.android.iotconsole.entities.price.getPricesOf
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType
import com.melrorio.android.iotconsole.extensions.CreaditStyle
import com.melrorio.android.iotconsole.extensions.formatCredits
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun UbiChannelRulePageView(
    currentRouteState: MutableState<UbiRoute>,
    ruleEditing: UbiRuleEditing
) {
    val coroutineScope = rememberCoroutineScope()
    val context        = LocalContext.current
    val ubiApp         = UbiApp.singleton

    val channelViewModel      = rememberChannelViewModel()
    val channelState          = channelViewModel.channelState.collectAsState()
    val channelValue          by channelState

    val ruleFormUnsaved = ruleEditing.ruleFormUnsaved
    val ruleFormSaving  = ruleEditing.ruleFormSaving
    val ruleFormDeleting= ruleEditing.ruleFormDeleting

    val ruleViewModel         = rememberChannelRuleViewModel(ruleEditing.rule)
    val ruleFormState         = ruleViewModel.formState.collectAsState()
    val ruleForm              by ruleFormState

    val ubiMobileContext        = rememberUbiMobilesContext()
    val ubiMobileProviderState  = ubiMobileContext.mobilesProviderState.collectAsState()
    val ubiMobileProvider       by ubiMobileProviderState

    var formRefreshCount by remember { mutableStateOf(0) }
    fun formRefresh() { formRefreshCount++ }

    // Saving needs a valid form with unsaved changes while no save or delete is running.
    fun isSaveFormEnabled(): Boolean {
        if (ruleForm.validate(context) != null) return false
        if (!ruleFormUnsaved.value) return false
        if (ruleFormSaving.value) return false
        if (ruleFormDeleting.value) return false
        return true
    }

    // Actions
    suspend fun onToggleVoiceCall() {
        // Catch
        try {
            // Calculate mobiles
            var selfMobile = ""
            if (UbiAuthService.shared().currentAccount.value?.mobile != null) {
                // An account mobile stored as the text "null" counts as no number, so selfMobile
                // stays empty.
                if (UbiAuthService.shared().currentAccount.value?.mobile != "null") {
                    selfMobile = UbiAuthService.shared().currentAccount.value?.mobile ?: ""
                }
            }
            val voiceCallIndex = ruleForm.actionSlots.value.indexOfFirst { item -> item.actionType == UbiChannelRuleActionType.Call }
            // Without a Call slot, or with one that has no mobiles yet, the picker is preselected
            // with the account's own mobile, which may be empty.
            val voiceCallMobiles = if (voiceCallIndex != -1) ruleForm.actionSlots.value[voiceCallIndex].actionValue.mobiles.ifEmpty { listOf(selfMobile) } else listOf(selfMobile)
            // Choose mobiles
            val actionRegion = if (UbiServer.current(context).isRegionChina) Region.China else Region.International
            when (val result = ubiMobileProvider.open(actionRegion, context.getString(UbiChannelRuleActionType.Call.getLabel()), voiceCallMobiles)) {
                is UbiMobilesProviderState.Result.Submit -> {
                    // Get prices
                    val selectedMobiles = result.result
                    var prices: List<UbiVoiceCallPrice>
                    try {
                        UbiApp.singleton.dialogEventDispatcher.showLoading()
                        // The loading dialog stays up for at least 500 ms before the price lookup
                        // starts.
                        delay(500)
                        prices = withContext(Dispatchers.IO) { return@withContext UbiVoiceCallPrice.getPricesOf(context, selectedMobiles) }
                    } finally {
                        // Runs even when the price lookup throws, so the loading dialog is never
                        // left open.
                        UbiApp.singleton.dialogEventDispatcher.hideLoading()
                    }
                    // Get account
                    val account = withContext(Dispatchers.IO){ return@withContext UbiAccount.get(context) }
                    // Confirm
                    val selectedMobilesText = mobileNumbersWithFlag(selectedMobiles).joinToString(", ")
                    // Numbers sharing a price label are listed under it once.
                    val label = prices.map { item -> item.label }.distinct().joinToString(",")
                    // Each selected number adds its own price, e.g. 0.5 and 1.2 give 1.7 before
                    // formatting.
                    val totalPrice = prices.fold(0.0) { sum, cost -> sum + cost.price }.formatCredits()
                    // Rounded down so the balance shown never exceeds what the account holds.
                    val balance = account.balance.formatCredits(CreaditStyle.Fixed_RoundDown)
                    val message = context.getString(R.string.RuleEdit_Call_ConfirmMessage, selectedMobilesText, label, totalPrice, String.format("%.2f", balance))
                    // Declining leaves the form and the Call enabled state as they were.
                    var confirmed = UbiApp.singleton.dialogEventDispatcher.showConfirm(title = "", message = message, okLabel = context.getString(R.string.OK))
                    if (confirmed) {
                        // The slot index is looked up again on the current slot list after the
                        // dialogs. If no Call slot exists now, nothing changes.
                        val voiceCallIndex = ruleForm.actionSlots.value.indexOfFirst { item -> item.actionType == UbiChannelRuleActionType.Call }
                        if (voiceCallIndex != -1) {
                            // Update form data
                            ruleForm.actionSlots.value[voiceCallIndex].actionValue.mobiles = selectedMobiles
                            // Update state
                            val newEnabled = ruleForm.actionSlotsEnabled.toMutableMap(); newEnabled[UbiChannelRuleActionType.Call] = true
                            // The map is copied, changed and assigned as a whole instead of being
                            // edited in place.
                            ruleForm.actionSlotsEnabled = newEnabled.toMap()
                            // Refresh form
                            formRefreshCount++
                        }
                    }
                }
                else -> {
                    // Any picker result other than Submit is turned into UserCancelled, so the
                    // catch below switches Call off without showing an error.
                    throw UbiError.UserCancelled
                }
            }
        } catch (error: Exception) {
            // Update state
            val newEnabled = ruleForm.actionSlotsEnabled.toMutableMap(); newEnabled[UbiChannelRuleActionType.Call] = false
            // Every failure, cancellation included, leaves the Call slot disabled; only errors
            // other than UserCancelled reach the error dialog.
            ruleForm.actionSlotsEnabled = newEnabled.toMap()
            // Refresh form
            formRefreshCount++
            // Show error
            if (error !is UbiError.UserCancelled) UbiApp.singleton.dialogEventDispatcher.showError(context, error)
        }
    }

}
