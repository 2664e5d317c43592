package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.getComputedLabel
import com.melrorio.android.iotconsole.entities.channel.v2.saveName
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.delay

// Channel ID of the gateway most recently opened from the parent gateways action;
// opening the same single gateway again navigates back instead.
private val lastGatewayID = mutableStateOf<String?>(null)

suspend fun onClickParentGateways(
    context: Context,
    list: List<UbiChannel>,
    child: String,
    onNavigateBack: () -> Unit,
    onNavigateGateway: (UbiChannel, String) -> Unit,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState
) {
    // With exactly one parent the picker is skipped; an empty list still opens the picker with no
    // options.
    if (list.count() == 1) {
        val parent = list[0]

        // Opening the same lone gateway a second time in a row navigates back rather than opening
        // it again; lastGatewayID is shared across calls and is only updated on this
        // single-gateway path.
        if (parent.channelId == lastGatewayID.value) {
            lastGatewayID.value = parent.channelId
            onNavigateBack()
        } else {
            lastGatewayID.value = parent.channelId
            onNavigateGateway(parent, child)
        }

        return
    }

    fun ubiOptionForGateways(channel: UbiChannel) =
        UbiSystemConfirmationsProviderState.Option(
            label = channel.getComputedLabel(),
            raw = channel,
        )

    try {
        var options = list.map(::ubiOptionForGateways)

        // let the user pick a gateway
        val result = systemConfirmationsProviderState.open(
            R.string.Channel_ParentGateway_View,
            options
        )
        // Any result other than Submit counts as a cancel and is handled silently by the catch
        // below.
        if (result !is UbiSystemConfirmationsProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }

        when (val value = result.option.raw) {
            is UbiChannel -> {
                onNavigateGateway(value, child)
            }
        }
    } catch (error: Exception) {
        if (error is UbiError.UserCancelled) {

        } else {
            UbiApp.singleton.dialogEventDispatcher.showError(context, error)
        }
    }
}

suspend fun onClickChannelName(
    context: Context,
    channel: UbiChannel,
    promptProviderState: UbiPromptProviderState
) {
    try {
        // ask for the new name
        val result = promptProviderState.open(
            PromptType.Text,
            null,
            context.getString(R.string.Channel_Name_Operation_Update),
            channel.name,
            context.getString(R.string.Input_Placeholder),
            context.getString(R.string.Submit)
        )
        if (result !is UbiPromptProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }

        val value = result.result
        // An empty name is treated as a cancel, so nothing is saved.
        if (value == "") {
            throw UbiError.UserCancelled
        }

        // show loading
        UbiApp.singleton.dialogEventDispatcher.showLoading()

        // short delay before saving
        delay(500)

        channel.saveName(context, value)

        // Sent only after saveName returns; a thrown save skips the notification.
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)

        // show success message
        UbiApp.singleton.dialogEventDispatcher.showSnack(
            context.getString(R.string.Channel_Name_Operation_Update_Success),
        )
    } catch (error: Exception) {
        // Cancellation ends quietly; every other failure, including a failed save, is shown as an
        // error.
        if (error is UbiError.UserCancelled) {

        } else {
            UbiApp.singleton.dialogEventDispatcher.showError(context, error)
        }
    } finally {
        // hide loading
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
