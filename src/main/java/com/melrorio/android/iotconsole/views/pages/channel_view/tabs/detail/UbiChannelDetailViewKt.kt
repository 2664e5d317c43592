/*
 * Three suspending click handlers for a channel page share one pattern: work runs inside try, a
 * UbiError.UserCancelled is dropped silently, and any other exception goes to the app-wide dialog
 * dispatcher's showError. The location handler opens a map picker, saves the chosen coordinates,
 * broadcasts ChannelsChanged and shows a snack. The map-track handler looks up an extended module
 * and navigates to it. The delete handler asks for a password, deletes off the main thread, shows
 * a snack and navigates back. Every handler calls hideLoading in finally, so the shared loading
 * indicator is cleared on each exit path.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_map_picker_provider.UbiMapPickerProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedLatLng
import com.melrorio.android.iotconsole.entities.channel.v2.saveLocation
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModulePathKey
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.channel_view.Page
import kotlinx.coroutines.delay
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.delete
import com.melrorio.android.iotconsole.entities.channel.v2.computedLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Suspending click handlers for choosing a channel's location and for opening the map track.

suspend fun onClickLocation(context: Context, channel: UbiChannel, mapPickerProviderState: UbiMapPickerProviderState) {
    try {
        // A channel without computed coordinates never opens the picker, and the user sees a
        // NotFound error instead.
        if (channel.computedLatLng == null) throw UbiError.NotFound

        val reason = context.getString(R.string.Channel_Location)
        val res = mapPickerProviderState.open(title = reason, channel = channel)

        // Any picker result other than Submit becomes UserCancelled, which the catch below
        // swallows, so dismissing the picker shows no error.
        if (res !is UbiMapPickerProviderState.Result.Submit) throw UbiError.UserCancelled

        val latLng = res.result
        val dispatcher = UbiApp.singleton.dialogEventDispatcher

        dispatcher.showLoading()

        delay(500)

        channel.saveLocation(context, latLng.latitude, latLng.longitude)

        // Listeners are told about the change only after saveLocation returns without throwing.
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)

        dispatcher.showSnack(context.getString(R.string.Channel_Location_Operation_Update_Success))
    } catch (error: Exception) {
        if (error !is UbiError.UserCancelled) UbiApp.singleton.dialogEventDispatcher.showError(context, error)
    } finally {
        // This also runs when showLoading was never reached, for example after a cancel or a
        // NotFound.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

suspend fun onClickMapTrack(context: Context, ubiNavigateChannelPage: (Page) -> Unit) {
    try {
        // If no modules are stored under the Channel key, or none is a map-track module, the chain
        // ends in null and nothing happens, with no error shown.
        UbiAuthService.shared().extendedModules[UbiExtendedModulePathKey.Channel.rawValue]?.firstOrNull { it.isMapTrackModule }
            ?.let { ubiNavigateChannelPage(Page.Extended(it)) }
    } catch (error: Exception) {
        if (error !is UbiError.UserCancelled) UbiApp.singleton.dialogEventDispatcher.showError(context, error)
    } finally {
        // This handler never shows loading itself, yet it still hides the indicator on exit.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

// Prompts for the password, deletes the channel and reports the result.
suspend fun onClickDeleteChannel(context: Context, channel: UbiChannel, promptProviderState: UbiPromptProviderState, onNavigateBack: () -> Unit) {
    try {
        // The label is read before the delete, so the success message names the channel as it was
        // before removal.
        val computedLabel = channel.computedLabel
        promptProviderState.open(
            PromptType.Password,
            null,
            message = context.getString(
                R.string.Channel_Operation_Delete_Prompt_Password,
                computedLabel
            ),
            initValue = "",
            placeholder = context.getString(R.string.Input_Placeholder),
            submitButtonLabel = context.getString(R.string.Submit),
        ).also {
            if (it !is UbiPromptProviderState.Result.Submit) throw UbiError.UserCancelled
            val password = it.result
            // An empty password counts as a cancel, so no delete request is sent and no error
            // appears.
            if (password == "") throw UbiError.UserCancelled

            UbiApp.singleton.dialogEventDispatcher.showLoading()

            // Extra delay while the loading indicator is shown.
            delay(500)

            // The delete runs on the IO dispatcher, and the snack and navigation after it resume
            // on the caller's context.
            withContext(Dispatchers.IO) {
                channel.delete(context, password)
            }

            UbiApp.singleton.dialogEventDispatcher.showSnack(
                context.getString(
                    R.string.Channel_Operation_Delete_Success,
                    computedLabel
                )
            )

            // This is reached only after a successful delete, because an exception from delete
            // skips to the catch and the page stays open.
            onNavigateBack()
        }
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
