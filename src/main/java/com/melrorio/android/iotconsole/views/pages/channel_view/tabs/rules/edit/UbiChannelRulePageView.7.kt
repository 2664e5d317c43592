package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.Region
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.UbiMobilesProviderState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.get
import com.melrorio.android.iotconsole.entities.price.UbiSMSPrice
import com.melrorio.android.iotconsole.entities.price.GetPricesOf
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType
import com.melrorio.android.iotconsole.extensions.CreaditStyle
import com.melrorio.android.iotconsole.extensions.formatCredits
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Toggles the SMS action: asks for the mobile numbers, loads the prices and the
// account, asks for confirmation, and updates the rule form and its state.
// On any failure the SMS action is disabled again.
private suspend fun onToggleSMS(context: Context,
                                ruleForm: MutableState<UbiRuleDataForm>,
                                mobilesProvider: State<UbiMobilesProviderState>,
                                counter: MutableState<Int>) {
    try {
        // An account mobile stored as the literal text "null" counts as missing, so the default
        // number is empty.
        val defautNumber = if (UbiAuthService.shared().currentAccount.value?.mobile != null && UbiAuthService.shared().currentAccount.value?.mobile != "null") UbiAuthService.shared().currentAccount.value?.mobile ?: "" else ""

        val me = ruleForm.value
        val slots = me.actionSlots.value

        val index1 = slots.indexOfFirst { it.actionType == UbiChannelRuleActionType.SMS }
        // If no SMS slot exists, index1 is -1 and this throws; the catch then disables SMS and
        // shows that error.
        val oldSettings = slots[index1]
        val oldMobiles = oldSettings.actionValue.mobiles

        // With no saved numbers, the dialog opens prefilled with the account number, which may be
        // empty.
        val mobiles = if (oldMobiles.isEmpty()) listOf(defautNumber)
        else oldMobiles

        val result = mobilesProvider.value.open(
            if (UbiServer.current(context).isRegionChina()) Region.China
            else Region.International,
            context.getString(UbiChannelRuleActionType.SMS.label),
            mobiles
        )

        // Any result other than Submit counts as a cancel, which the catch handles without an
        // error dialog.
        val smsMobiles = (result as? UbiMobilesProviderState.Result.Submit)?.result
            ?: throw UbiError.UserCancelled


        // The finally hides the loading dialog even when the price lookup throws.
        val prices = try {
            UbiApp.singleton.dialogEventDispatcher.showLoading()

            withContext(Dispatchers.IO) {
                UbiSMSPrice.GetPricesOf(context, smsMobiles)
            }

        } finally {
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
        }

        val account = withContext(Dispatchers.IO) { UbiAccount.get(context) }

        val confirmMessage = context.getString(
            R.string.RuleEdit_SMS_ConfirmMessage,
            mobileNumbersWithFlag(smsMobiles).joinToString(", "),
            prices.map { it.label }.distinct().joinToString(","),
            prices.sumOf { it.price }.formatCredits(),
            account.balance.formatCredits(CreaditStyle.Fixed_RoundDown).let { "%.2f".format(it) }

        )

        val remarkConfirmed = UbiApp.singleton.dialogEventDispatcher.showConfirm(
            "",
            confirmMessage,
            context.getString(R.string.OK)
        )

        // When the user declines, the form and counter stay unchanged.
        if (remarkConfirmed) {

            // The slot is looked up again after the dialogs, and the update is skipped when no SMS
            // slot is left.
            val index2 = ruleForm.value.actionSlots.value.indexOfFirst { it.actionType == UbiChannelRuleActionType.SMS }
            if (index2 != -1) {
                val newSettings = ruleForm.value.actionSlots.value[index2]
                newSettings.actionValue.mobiles = smsMobiles

                // A new map is assigned rather than the old one being changed.
                ruleForm.value.actionSlotsEnabled = ruleForm.value.actionSlotsEnabled.toMutableMap().apply {
                    set(UbiChannelRuleActionType.SMS, true)
                }.toMap()

                counter.value++
            }
        }
    } catch (ex: Exception) {

        ruleForm.value.actionSlotsEnabled = ruleForm.value.actionSlotsEnabled.toMutableMap().apply {
            set(UbiChannelRuleActionType.SMS, false)
        }.toMap()

        // The counter is bumped after every change to actionSlotsEnabled.
        counter.value++

        if (ex !is UbiError.UserCancelled)
            UbiApp.singleton.dialogEventDispatcher.showError(context, ex)

    }
}
