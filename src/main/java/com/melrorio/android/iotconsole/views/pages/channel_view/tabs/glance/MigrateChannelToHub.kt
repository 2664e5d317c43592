/*
 * Walks the user through moving channels onto a hub gateway as a chain of suspending UI steps:
 * pick one or more channels, pick one gateway, confirm, then run the attach on the IO dispatcher
 * and report the outcome. Every way of backing out is signalled by throwing
 * UbiError.UserCancelled, which the catch block swallows without an error dialog. Any other
 * exception is shown through showError. The finally block hides the loading indicator on every
 * exit path, and ChannelsChanged is broadcast only after the attach step returns.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance

import android.content.Context

import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_channels_provider.UbiChannelsProviderPanelMode
import com.melrorio.android.iotconsole.components.ubi_channels_provider.UbiChannelsProviderState
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_gateways_provider.UbiGatewaysProviderPanelMode
import com.melrorio.android.iotconsole.components.ubi_gateways_provider.UbiGatewaysProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.AttachHubChannelResult
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedLabel
import com.melrorio.android.iotconsole.services.error.UbiError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun migrateChannelToHub(
    deviceChannel: UbiChannel,
    context: Context,
    channelsProviderState: State<UbiChannelsProviderState>,
    gatewaysProviderState: State<UbiGatewaysProviderState>,
) {
    try {
        // With no hub entries the flow stops before any picker opens, and because this error is
        // not UserCancelled the user sees it through showError.
        if (deviceChannel.hubEntries.isEmpty())
            throw UbiError.NoAvailableChannel

        val selectedChannels = channelsProviderState.value.run {
            val result = open(
                mode = UbiChannelsProviderPanelMode.Multiple,
                title = context.getString(R.string.Channel_Hub_Operation_Migrate_SelectChannels),
                message = context.getString(R.string.Channel_Hub_Operation_Migrate_SelectChannels_Description),
                initChannels = listOf(),
                filter = HasHubEntryPredicate(deviceChannel),
                okButtonText = context.getString(R.string.Next)
            )

            // Any result other than Submit, such as a dismissed panel, counts as cancellation; an
            // empty submitted list does too, so later steps always get at least one channel.
            if(result !is UbiChannelsProviderState.Result.Submit)
                throw UbiError.UserCancelled

            val selectedChannels = result.result

            if(selectedChannels.isEmpty())
                throw UbiError.UserCancelled

            selectedChannels
        }

        // Only the first submitted gateway is used; a Submit with an empty list yields null, and
        // the elvis operator turns that into a cancellation.
        val gateway = gatewaysProviderState.value.run {
            val result = open(
                mode = UbiGatewaysProviderPanelMode.Single,
                title = context.getString(R.string.Channel_Hub_Operation_Migrate),
                message = context.getString(R.string.Channel_Hub_Operation_Migrate_Description),
                initChannels = listOf(),
                filter = OtherSupportHubPredicate(context, deviceChannel),
            )

            if(result !is UbiGatewaysProviderState.Result.Submit)
                throw UbiError.UserCancelled

            val selectedGateways = result.result

            selectedGateways.firstOrNull()
        } ?: throw UbiError.UserCancelled

        // The confirmation text takes the chosen gateway's computedLabel as its format argument.
        val description = context.getString(
            R.string.Channel_Hub_Operation_Migrate_Confirm,
            gateway.computedLabel
        )
        val confirm = context.getString(R.string.Confirm)

        val confirmed = UbiApp.singleton.dialogEventDispatcher.showConfirm(
            message = description,
            okButtonText = confirm
        )

        if(!confirmed)
            throw UbiError.UserCancelled

        // The loading indicator stays up through the attach call and is cleared only by the
        // finally block, even on success.
        UbiApp.singleton.dialogEventDispatcher.showLoading()

        // wait 500ms
        delay(500)

        val attachResult = withContext(
            Dispatchers.IO,
            AttachResultBlock(deviceChannel, context, gateway, selectedChannels)
        )

        // SomeFailed shows its own message in an alert instead of the success snack; in both
        // branches the flow goes on to the ChannelsChanged broadcast.
        when(attachResult) {
            is AttachHubChannelResult.AllDone -> {
                val message = context.getString(R.string.Channel_Hub_Operation_Migrate_Success)
                UbiApp.singleton.dialogEventDispatcher.showSnack(message)
            }
            is AttachHubChannelResult.SomeFailed -> {
                val message = attachResult.message
                UbiApp.singleton.dialogEventDispatcher.showAlert(message)
            }
        }

        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
    } catch (e: Exception) {
        // Cancellation exits quietly, with no error dialog; the finally block still runs
        // hideLoading, so the call here clears the indicator before the error is shown.
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
