package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.delete
import com.melrorio.android.iotconsole.entities.channel.v2.getComputedLabel
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Prompts for the password, deletes the channel and reports the result.
suspend fun onClickDeleteChannel(context: Context, channel: UbiChannel, promptProviderState: UbiPromptProviderState, onNavigateBack: () -> Unit) {
    try {
        val computedLabel = channel.getComputedLabel()
        promptProviderState.open(
            PromptType.Password,
            null,
            message = context.getString(
                R.string.Channel_Operation_Delete_Prompt_Password,
                computedLabel
            ),
            value = "",
            label = context.getString(R.string.Input_Placeholder),
            submitText = context.getString(R.string.Submit),
        ).also {
            // Any result other than Submit is a cancel; the catch below swallows UserCancelled
            // silently.
            if (it !is UbiPromptProviderState.Result.Submit) throw UbiError.UserCancelled
            val password = it.result
            // An empty password counts as a cancel, so no delete request is sent and no error is
            // shown.
            if (password == "") throw UbiError.UserCancelled

            UbiApp.singleton.dialogEventDispatcher.showLoading()

            // Extra delay while the loading indicator is shown.
            delay(500)

            // If the delete throws, the success snack and navigation are skipped and the error is
            // shown instead.
            withContext(Dispatchers.IO) {
                channel.delete(context, password)
            }

            UbiApp.singleton.dialogEventDispatcher.showSnack(
                context.getString(
                    R.string.Channel_Operation_Delete_Success,
                    computedLabel
                )
            )

            onNavigateBack()
        }
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    } finally {
        // Runs on every path, including a cancelled or empty prompt where showLoading was never
        // called, so the loading indicator cannot stay up after an error.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
