/*
 * Lets the user choose a new account timezone and saves it once they confirm with their password.
 * The timezone picker opens first with the view's current timezone preselected, and then a
 * password prompt opens. Cancelling either one throws UserCancelled, which the outer catch
 * ignores. The save and the reloads run behind a loading overlay, and any other exception is shown
 * as an error dialog.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_timezones_provider.UbiTimezonesProviderState
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.saveTimezone
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.delay

internal suspend fun UbiAccountSettingsView.changeTimezone(
    timezonesProviderState: UbiTimezonesProviderState,
    context: Context,
    promptProviderState: UbiPromptProviderState,
    account: UbiAccount?
) {
    try {
        var pendingTimezone: UbiTimezone? = null

        // 獲取時區列表
        val timezoneList = UbiAuthService.shared().timezones
        val tzList = mutableListOf<UbiTimezone>()
        timezoneList?.let { tzList.addAll(it) }

        // 獲取當前時區並開啟時區選擇器
        val titleTimezone = context.getString(R.string.Account_Settings_Timezone)
        val currentTimezone = timezone.value

        val timezoneResult = timezonesProviderState.open(
            title = titleTimezone,
            initTimezone = currentTimezone
        )

        when (timezoneResult) {
            is UbiTimezonesProviderState.Result.Submit -> {
                // Only a Submit result yields a timezone; any other result ends the whole flow.
                pendingTimezone = timezoneResult.timezone
            }
            else -> throw UbiError.UserCancelled
        }

        // 配置並開啟密碼提示
        val promptResult = promptProviderState.open(
            type = PromptType.Password,
            title = titleTimezone,
            message = context.getString(R.string.Account_Settings_Timezone_RequirePassword),
            initValue = "",
            placeholder = context.getString(R.string.Input_Placeholder),
            submitButtonLabel = context.getString(R.string.Submit)
        )

        // The prompt starts empty, and the submitted text goes unchanged to saveTimezone.
        val password = when (promptResult) {
            is UbiPromptProviderState.Result.Submit -> {
                promptResult.result
            }
            else -> throw UbiError.UserCancelled
        }

        try {
            UbiApp.singleton.dialogEventDispatcher.showLoading()
            delay(500)
            // If the account is null, nothing is saved and account info is not reloaded, but
            // preferences below still reload.
            account?.let { acc ->
                pendingTimezone?.let { tz ->
                    acc.saveTimezone(context, tz, password)
                    // This runs only after saveTimezone returns, so a failed save skips it and
                    // goes to the outer catch.
                    UbiAuthService.shared().reloadAccountInfo(context)
                }
            }
            // 重新載入偏好設定
            UbiAuthService.shared().reloadAccountPreferences(context)
        } finally {
            // This runs even when saving throws, so the loading overlay is always hidden before
            // any error dialog appears.
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
        }
    } catch (e: Exception) {
        // Backing out is a normal user choice, so it ends silently without a dialog.
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}
