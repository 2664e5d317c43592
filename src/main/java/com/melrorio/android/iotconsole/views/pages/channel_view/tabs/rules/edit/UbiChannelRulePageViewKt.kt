package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_line_push_provider.Language
import com.melrorio.android.iotconsole.components.ubi_line_push_provider.UbiLinePushProviderData
import com.melrorio.android.iotconsole.components.ubi_line_push_provider.UbiLinePushProviderState
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.checkOAuthLine
import com.melrorio.android.iotconsole.entities.account.get
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
        try {
            UbiApp.singleton.dialogEventDispatcher.showLoading()
            val isAuthed = try {
                withContext(Dispatchers.IO) {
                    UbiAccount.get(context).checkOAuthLine(context)
                }
            } catch (e: Exception) {
                // Any failure of the check is reported as InvalidLinePush, not as the underlying
                // exception.
                throw UbiError.InvalidLinePush
            }
            if (!isAuthed) {
                throw UbiError.InvalidLinePush
            }
        } finally {
            // Runs whether the login check passes, returns false or throws, so the loading dialog
            // is gone before the provider opens or an error shows.
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
        }
        val index = rule.value.actionSlots.value.indexOfFirst { it.actionType == UbiChannelRuleActionType.Line  }
        if (index == -1) { throw UbiError.InvalidLinePush }
        // An unrecognised stored language falls back to EN; with nothing stored, "en" is tried
        // first, then EN.
        val lang = rule.value.actionSlots.value[index].actionValue.string?.let { Language.fromValue(it) ?: Language.EN } ?: Language.fromValue("en") ?: Language.EN
        val template = rule.value.actionSlots.value[index].actionSubValue.string.orEmpty()
        val linePushProviderData = UbiLinePushProviderData(
            language = lang,
            template = template,
        )
        when (val result = linePushProvider.value.open(linePushProviderData)) {
            is UbiLinePushProviderState.Result.Submit -> {
                rule.value.actionSlots.value[index].actionValue.string = result.result.language.rawValue
                rule.value.actionSlots.value[index].actionSubValue.string = result.result.template
            }
            else -> {
                // Any result other than Submit counts as a cancel: the slot is disabled without an
                // error dialog.
                throw UbiError.UserCancelled
            }
        }
        // A new map replaces the old one; only the Line entry differs.
        rule.value.actionSlotsEnabled = rule.value.actionSlotsEnabled.toMutableMap().apply {
            this[UbiChannelRuleActionType.Line] = true
        }.toMap()
        // Bumped on both success and failure, so every toggle attempt changes this state.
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
