package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.Region
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.UbiMobilesProviderState
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.get
import com.melrorio.android.iotconsole.entities.price.UbiWhatsAppPrice
import com.melrorio.android.iotconsole.entities.price.getPricesOf
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType
import com.melrorio.android.iotconsole.extensions.CreaditStyle
import com.melrorio.android.iotconsole.extensions.formatCredits
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Toggles the WhatsApp action: asks for mobile numbers, loads their prices, confirms the
// purchase and updates the rule form state, or switches the action off again on failure.
private suspend fun onToggleWhatsApp(
        context: Context,
        formState: MutableState<UbiRuleDataForm>,
        mobilesProviderState: State<UbiMobilesProviderState>,
        formAppearedToken: MutableState<Int>
) {
    try {
        // The literal string "null" is treated like a missing mobile, so either case falls back to
        // an empty string.
        val currentMobile =
                if (UbiAuthService.shared().currentAccount.value?.mobile != null &&
                        UbiAuthService.shared().currentAccount.value?.mobile != "null"
                ) {
                    UbiAuthService.shared().currentAccount.value?.mobile ?: ""
                } else ""
        val umr = formState.value.actionSlots.value
        // If no WhatsApp slot exists, index is -1 and the lookup below throws, which the catch
        // turns into switching the action off with an error dialog.
        val index = umr.indexOfFirst { it.actionType == UbiChannelRuleActionType.WhatsApp }
        val serializedIndexes =
                umr[index].actionValue.mobiles.let {
                    // With no saved numbers, the picker starts with the account's own mobile,
                    // which may be an empty string.
                    if (it.isEmpty()) {
                        listOf(currentMobile)
                    } else it
                }
        val mobilesResult =
                mobilesProviderState.value.open(
                        mobilesRegion = Region.International,
                        whoAmI =
                                context.getString(
                                        UbiChannelRuleActionType.WhatsApp
                                                .label
                                ),
                        currentMobiles = serializedIndexes
                )
        // Any result other than Submit counts as cancellation, so the catch disables WhatsApp
        // without showing an error.
        if (mobilesResult !is UbiMobilesProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }
        val whatsAppMobiles: List<String> = mobilesResult.result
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
        // Repeated price labels are shown once, and the total is the sum over all numbers, for
        // example 1.5 + 2 = 3.5 for two numbers.
        var confirmMessage = context.getString(
                R.string.RuleEdit_WhatsApp_ConfirmMessage,
                mobileNumbersWithFlag(whatsAppMobiles).joinToString(", "),
                whatsAppPricesResult.map { it.label }.distinct().joinToString(","),
                whatsAppPricesResult.sumOf { it.price }.formatCredits(),
                String.format("%.2f", account.balance.formatCredits(CreaditStyle.Fixed_RoundDown))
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

        // Declining returns without touching the form, so the mobiles and enabled flag stay as
        // they were.
        if (confirmResult.not()){
            return
        }


        formState.value.let { dataForm ->
            val whatsAppSlot =
                    dataForm.actionSlots.value.firstOrNull { it.actionType == UbiChannelRuleActionType.WhatsApp }
            if (whatsAppSlot != null) {
                dataForm.actionSlots.value[dataForm.actionSlots.value.indexOf(whatsAppSlot)]
                        .actionValue
                        .mobiles =
                        whatsAppMobiles
                // The enabled map is replaced with a new copy rather than changed in place.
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
