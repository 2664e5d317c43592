package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_emails_provider.UbiEmailsWithTemplateProviderState
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm

// Opens the email recipients editor for the email action and then records the outcome in the rule form.
suspend private fun onToggleEmail(
    context: Context,
    ruleFormState: MutableState<UbiRuleDataForm>,
    emailsWithTemplateProviderState: State<UbiEmailsWithTemplateProviderState>,
    forceUpdateState: MutableState<Int>,
) {
    try {
        // Get the email of current account
        val email = UbiAuthService.shared().currentAccount.value?.email ?: ""

        // Get the email action slot
        val emailAction =
            ruleFormState.value.actionSlots.value.first { it.actionType == UbiChannelRuleActionType.Email }
        // first throws NoSuchElementException when no Email slot exists; the catch below then
        // switches the Email action off and shows that error.
        val emailActionIndex = ruleFormState.value.actionSlots.value.indexOf(emailAction)

        // Prepare the recipients for email action slot
        val emails = ruleFormState.value.actionSlots.value[emailActionIndex].actionValue.emails.toMutableList()

        // If there is no recipients yet, add the current account email as the first recipient
        val accountEmailAdded = emails.isEmpty()
        // When the account has no email, an empty string becomes the first recipient.
        if (accountEmailAdded) {
            emails.add(email)
        }

        // Get the message template for email action
        val template =
            (ruleFormState.value.actionSlots.value[emailActionIndex].actionSubValue.string) ?: ""

        // Show the dialog to input recipients and template
        val result = emailsWithTemplateProviderState.value.open(
            title = context.getString(UbiChannelRuleActionType.Email.label),
            emails = emails,
            customTemplate = template,
            customTemplateTips = context.getString(R.string.UbiChannelRuleActionType_Email_TipsForCustomMessage)
        )

        // Any result other than Submit counts as a cancel, which leaves the Email action disabled.
        if (result !is UbiEmailsWithTemplateProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }

        val newEmails = result.emails
        val newTemplate = result.customTemplate

        // A template over 100 characters is not stored; the action is switched off and an error is
        // shown.
        if (newTemplate.length > 100) {
            throw UbiError.MaxLengthExceed
        }

        // Store the submitted recipients and template in the email action slot
        val emailActionIndex2 =
            ruleFormState.value.actionSlots.value.firstOrNull { it.actionType == UbiChannelRuleActionType.Email }
                ?.let { ruleFormState.value.actionSlots.value.indexOf(it) } ?: return
        // The slot index is looked up again after the dialog returns; if no Email slot is found,
        // the function returns without touching the enabled map.
        ruleFormState.value.actionSlots.value[emailActionIndex2].actionValue.emails = newEmails
        ruleFormState.value.actionSlots.value[emailActionIndex2].actionSubValue.string = newTemplate

        val newEnabledEmailAction = ruleFormState.value.actionSlotsEnabled.toMutableMap()
        newEnabledEmailAction[UbiChannelRuleActionType.Email] = true
        ruleFormState.value.actionSlotsEnabled = newEnabledEmailAction.toMap()
        // Slot fields are changed in place, so this counter bump is what makes the view redraw.
        forceUpdateState.value = forceUpdateState.value + 1
    } catch (e: Exception) {
        val newEnabledEmailAction = ruleFormState.value.actionSlotsEnabled.toMutableMap()
        newEnabledEmailAction[UbiChannelRuleActionType.Email] = false
        ruleFormState.value.actionSlotsEnabled = newEnabledEmailAction.toMap()

        // Force update the view
        forceUpdateState.value = forceUpdateState.value + 1

        // A cancel disables the action silently; other errors reach the error dialog.
        if (e is UbiError.UserCancelled) {
            return
        }
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}
