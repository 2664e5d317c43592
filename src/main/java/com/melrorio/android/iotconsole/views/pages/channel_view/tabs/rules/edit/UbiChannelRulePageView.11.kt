package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context
import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.checkOAuthAlexa
import com.melrorio.android.iotconsole.entities.account.get
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enables the Alexa action slot only when the account has a linked Alexa OAuth; failures show an
 * error dialog instead of propagating.
 */
private suspend fun onToggleAlexa(context: Context, ruleForm: MutableState<UbiRuleDataForm>, actionSlotCount: MutableState<Int>) {
    try {
        UbiApp.singleton.dialogEventDispatcher.showLoading()

        // Get the user account.
        val account = withContext(Dispatchers.IO) { UbiAccount[context] }

        // Check if there is the Alexa account linked?
        val hasOAuth = withContext(Dispatchers.IO) { account.checkOAuthAlexa(context) }

        if (hasOAuth) {
            // Enable the Alexa action slot.
            val actionSlotsEnabled =
                ruleForm.value.actionSlotsEnabled.toMutableMap()
            actionSlotsEnabled[UbiChannelRuleActionType.Alexa] = true
            // The edited copy replaces the stored map instead of changing it in place.
            ruleForm.value.actionSlotsEnabled = actionSlotsEnabled.toMap()

            actionSlotCount.value++
        }
        else {
            // Thrown so a missing link is reported through the same error dialog.
            throw UbiError.InvalidAlexa
        }
    }
    catch (error: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, error)
    }
    finally {
        // Runs on every exit path, so the loading indicator is always dismissed.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
