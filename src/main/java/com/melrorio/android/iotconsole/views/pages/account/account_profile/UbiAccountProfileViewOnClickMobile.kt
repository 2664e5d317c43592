/*
 * Runs a two-step mobile-binding flow for the account profile. A number prompt collects the phone
 * number, then a binding-code prompt collects the verification code, which is submitted before the
 * account info is reloaded. Each prompt suspends until the user submits or dismisses it. Any
 * non-submit result becomes UserCancelled, which ends the flow with no message, while other errors
 * go to the app's dialog dispatcher.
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
import com.melrorio.android.iotconsole.entities.account.bindMobileVerifyCode
import com.melrorio.android.iotconsole.entities.account.pendingMobile
import com.melrorio.android.iotconsole.entities.account.isMobileAvailable
import com.melrorio.android.iotconsole.entities.phone_number.UbiChinaPhoneNumber
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.delay

suspend fun onClickMobile(
    account: UbiAccount?,
    context: Context,
    promptProviderState: UbiPromptProviderState,
    sendBindingCodeProviderState: UbiSendBindingCodeProviderState
) {
    // All three conditions must hold to start binding: a non-null account, isMobileAvailable
    // false, and server support. Otherwise only the how-to-update alert is shown.
    if (account != null && !account.isMobileAvailable && UbiServer.current(context)
            .isSupportBindingMobile()
    ) {
        try {
            val title = context.getString(R.string.Account_Mobile_Binding)
            val subtitle = context.getString(R.string.Account_Mobile_Binding_Step_1)
            val pendingMob = account.pendingMobile
            val placeholder = context.getString(R.string.Account_Mobile_Binding_Placeholder)
            val okText = context.getString(R.string.Next)
            val promptResult = promptProviderState.open(
                PromptType.Number, title, subtitle, pendingMob, placeholder, okText
            )
            // Any result other than Submit, such as a dismissal, is turned into UserCancelled so
            // the outer catch can tell it apart from real failures.
            if (promptResult !is UbiPromptProviderState.Result.Submit) {
                throw UbiError.UserCancelled
            }
            val mobile = promptResult.result
            val phoneNumber = UbiChinaPhoneNumber(phoneNumber = mobile)
            // Invalid input throws InvalidParams, which the outer catch shows as an error. The raw
            // prompt string, not the UbiChinaPhoneNumber, is what gets bound.
            if (!phoneNumber.isValid) {
                throw UbiError.InvalidParams
            }
            val bindingType: BindingType = BindingType.Mobile(mobile)
            val sendBindingCodeTitle =
                context.getString(R.string.Account_Mobile_Binding)
            val sendBindingCodePlaceHolder =
                context.getString(R.string.Input_Placeholder)
            val result = sendBindingCodeProviderState.open(
                bindingType, sendBindingCodeTitle, sendBindingCodePlaceHolder
            )
            if (result !is UbiSendBindingCodeProviderState.Result.Submit) {
                throw UbiError.UserCancelled
            }
            val code = result.result
            try {
                // Loading covers only the network steps. The finally block hides it even when
                // binding or reloading throws, before the outer catch shows the error.
                UbiApp.singleton.dialogEventDispatcher.showLoading()
                // Waits 500 ms with loading already visible before the bind request starts.
                delay(500L)
                account.bindMobileVerifyCode(context, mobile, code)
                // Runs only after the bind succeeds. If the reload throws, the success snack is
                // skipped and an error is shown instead.
                UbiAuthService.shared().reloadAccountInfo(context)
                val successMsg =
                    context.getString(R.string.Account_Mobile_Binding_Success)
                UbiApp.singleton.dialogEventDispatcher.showSnack(successMsg)
            } finally {
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
            }
        } catch (err: Exception) {
            if (err !is UbiError.UserCancelled) {
                UbiApp.singleton.dialogEventDispatcher.showError(context, err)
            }
        }
    } else {
        UbiApp.singleton.dialogEventDispatcher.showAlert(context.getString(R.string.Account_Mobile_HowToUpdate))
    }
}
