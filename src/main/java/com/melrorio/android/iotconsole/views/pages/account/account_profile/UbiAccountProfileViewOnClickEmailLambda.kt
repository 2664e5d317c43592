/*
 * Runs the account-profile flow for binding an email address, as a suspend function driven by two
 * prompt providers. It first checks the account and the current server, then asks for an email,
 * validates it and opens the binding-code provider to collect a verification code. The code is
 * bound while a loading indicator is shown, the account info is reloaded, and a success snack
 * appears. Cancelling at either prompt ends the flow silently, and any other exception is shown
 * through the dialog dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_profile

import android.content.Context

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider.BindingType
import com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider.UbiSendBindingCodeProviderState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.isEmailAvailable
import com.melrorio.android.iotconsole.entities.account.pendingEmail
import com.melrorio.android.iotconsole.entities.account.bindEmailVerifyCode
import com.melrorio.android.iotconsole.extensions.string.isValidEmail
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError

import kotlinx.coroutines.delay

internal suspend fun onClickEmailLambda(
  account: UbiAccount?,
  context: Context,
  promptProviderState: UbiPromptProviderState,
  sendBindingCodeProviderState: UbiSendBindingCodeProviderState
) {
  try {
    // With no account, an email already available, or a server without email-binding support, only
    // an alert about updating the email is shown.
    if (account == null || account.isEmailAvailable || !UbiServer.current(context).isSupportBindingEmail) {
      UbiApp.singleton.dialogEventDispatcher.showAlert(context.getString(R.string.Account_Email_HowToUpdate))
      return
    }

    try {
      val result = promptProviderState.open(
        PromptType.Text,
        context.getString(R.string.Account_Email_Binding), context.getString(R.string.Account_Email_Binding_Step_1),
        account.pendingEmail,
        context.getString(R.string.Account_Email_Binding_Placeholder),
        context.getString(R.string.Next)
      )
      // Any result other than Submit, such as a dismissal, becomes UserCancelled, which the catch
      // below ignores.
      if (result !is UbiPromptProviderState.Result.Submit) {
        throw UbiError.UserCancelled
      }
      val email = result.result
      // An invalid address stops the flow with InvalidParams, which the user sees through
      // showError.
      if (!email.isValidEmail()) {
        throw UbiError.InvalidParams
      }

      // The provider receives the entered email and returns the code the user types.
      val sendBindingCodeResult = sendBindingCodeProviderState.open(
        BindingType.Email(email),
        context.getString(R.string.Account_Email_Binding),
        context.getString(R.string.Input_Placeholder)
      )
      if (sendBindingCodeResult !is UbiSendBindingCodeProviderState.Result.Submit) {
        throw UbiError.UserCancelled
      }
      val code = sendBindingCodeResult.result

      try {
        UbiApp.singleton.dialogEventDispatcher.showLoading()
        // Keeps the loading indicator up for at least 500 ms before binding starts.
        delay(500)
        account.bindEmailVerifyCode(context, email, code)
        // Reloading after binding lets the profile pick up the newly bound email.
        UbiAuthService.shared().reloadAccountInfo(context)
        UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Account_Email_Binding_Success))
      } finally {
        // Hides loading whether the binding or the reload succeeds or throws.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
      }
    } catch (e: Exception) {
      if (e !is UbiError.UserCancelled) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
      }
    }
  } catch (e: Exception) {
    // Also reports failures raised while showing the alert or the error above
    if (e !is UbiError.UserCancelled) {
      UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
  }
}
