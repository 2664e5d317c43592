/*
 * Renders the account settings rows on the profile page. The mobile, email and WeChat rows appear
 * only when the current server reports support for each one, and the push key row is always shown
 * last. Each conditional row takes its displayed text from a state on the view and routes its
 * click to the matching view handler. Those handlers receive the current values of the account and
 * provider states.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_profile

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider.UbiSendBindingCodeProviderState
import com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider.UbiWechatBindingProviderState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.account.UbiAccount

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AccountSettingsRows(
    context: Context,
    view: UbiAccountProfileView,
    scope: CoroutineScope,
    accountState: State<UbiAccount?>,
    promptProviderState: State<UbiPromptProviderState>,
    sendBindingCodeProviderState: State<UbiSendBindingCodeProviderState>,
    wechatBindingProviderState: State<UbiWechatBindingProviderState>
) {
    // The server is looked up again for each check. Mobile support is asked through a method call,
    // while email and WeChat support are read as properties.
    if (UbiServer.current(context).isSupportBindingMobile()) {
        view.BuildRow(
            label = stringResource(R.string.Account_Mobile),
            value = view.mobile.value
        ) {
            // These state values are read inside the lambda, so the handler gets them as they are
            // at click time, not at composition. The account may be null.
            view.onClickMobile(
                context = context,
                scope = scope,
                account = accountState.value,
                promptProviderState = promptProviderState.value,
                sendBindingCodeProviderState = sendBindingCodeProviderState.value
            )
        }
    }
    if (UbiServer.current(context).isSupportBindingEmail) {
        view.BuildRow(
            label = stringResource(R.string.Account_Email),
            value = view.email.value
        ) {
            view.onClickEmail(
                context = context,
                scope = scope,
                account = accountState.value,
                promptProviderState = promptProviderState.value,
                sendBindingCodeProviderState = sendBindingCodeProviderState.value
            )
        }
    }
    if (UbiServer.current(context).isSupportWechat) {
        // When isWechatBound is true, actionEnabled is false, so a bound account's WeChat row is
        // marked as not actionable.
        view.BuildRow(
            label = stringResource(R.string.Account_Wechat),
            value = view.wechat.value,
            actionEnabled = !view.isWechatBound.value
        ) {
            view.onClickWechat(
                context = context,
                scope = scope,
                wechatBindingProviderState = wechatBindingProviderState.value
            )
        }
    }
    // This row has no support check and no click lambda. It adds a description line under the
    // value.
    view.BuildRow(
        label = stringResource(R.string.Account_PushKey),
        value = view.pushKey.value,
        description = stringResource(R.string.Account_PushKey_Description)
    )
}
