package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.checkOAuthWechat
import com.melrorio.android.iotconsole.entities.account.get
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Turns on the WeChat action slot: shows loading, checks the WeChat authorisation,
// fills the account's WeChat id into the action slot and reports any failure.
private suspend fun onToggleWechat(context: Context, formState: MutableState<UbiRuleDataForm>, counter: MutableState<Int>) {
    try {
        UbiApp.singleton.dialogEventDispatcher.showLoading()

        delay(500)
        val account = withContext(Dispatchers.IO) { UbiAccount.get(context) }

        val hasWechat = withContext(Dispatchers.IO) { account.checkOAuthWechat(context) }
        // Throwing routes a missing authorisation through the same error dialog, before the slot
        // is enabled or any id written.
        if (!hasWechat) throw UbiError.InvalidWechat

        val mutablePrevValue = formState.value.actionSlotsEnabled.toMutableMap()
        mutablePrevValue[UbiChannelRuleActionType.Wechat] = true
        // A new map replaces the old one; the map is never edited in place.
        formState.value.actionSlotsEnabled = mutablePrevValue.toMap()   // refresh

        // get wechat action item
        val actionItem = formState.value.actionSlots.value.firstOrNull { it.actionType == UbiChannelRuleActionType.Wechat }
        if (actionItem != null) {
            val output = formState.value.actionSlots.value[formState.value.actionSlots.value.indexOf(actionItem)]
            // With no WeChat slot in the list, the slot is still enabled but no id is written.
            output.actionValue.string = account.openidWechat
        }

        // Only reached on success; any exception skips it.
        counter.value = counter.value + 1
    }
    catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
    finally {
        // Runs on success and failure, so loading always closes.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
