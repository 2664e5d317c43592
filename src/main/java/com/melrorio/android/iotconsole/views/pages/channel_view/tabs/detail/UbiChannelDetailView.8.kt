package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker.UbiImageOrPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_map_picker_provider.UbiMapPickerProviderState
import com.melrorio.android.iotconsole.components.ubi_otc_provider.UbiOTCProviderState
import com.melrorio.android.iotconsole.components.ubi_period_provider.UbiPeriodProviderState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.saveAvatar
import com.melrorio.android.iotconsole.extensions.ViewData
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// This file shows part of the channel detail view's top-level code: the flow that changes a channel's avatar,
// plus small helpers that read provider states and write channel data into a mutable state.

private fun State<UbiSystemConfirmationsProviderState>.systemConfirmationsStateOf() = this.value
private fun State<UbiMapPickerProviderState>.mapPickerStateOf() = this.value
private fun State<UbiPeriodProviderState>.periodStateOf() = this.value
private fun State<UbiOTCProviderState>.otcStateOf() = this.value
private fun State<UbiPromptProviderState>.promptStateOf() = this.value
private fun State<UbiImageOrPhotoPickerState>.imageOrPhotoPickerStateOf() = this.value
private fun MutableState<ViewData<List<UbiChannel>>>.setChannelsData(
	data: ViewData<List<UbiChannel>>
) {
	value = data
}

private suspend fun onClickChangeAvatar(
	context: Context,
	channel: UbiChannel,
	imageOrPhotoPickerState : UbiImageOrPhotoPickerState
) {
	try {
		when (val result = imageOrPhotoPickerState.open()) {
			is UbiImageOrPhotoPickerState.Result.Submit -> {
				val bitmap = result.bitmap
				UbiApp.singleton.dialogEventDispatcher.showLoading()
				// The fixed waits on this path add 2.5 s in total (500 + 1500 + 500 ms) while
				// loading is shown.
				delay(500)
				withContext(Dispatchers.IO) {
					channel.saveAvatar(context = context, bitmap = bitmap)
				}
				delay(1500)

				// Sent only after saveAvatar has returned without throwing.
				UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)

				delay(500)

				UbiApp.singleton.dialogEventDispatcher.showSnack(
					context.getString(R.string.Channel_Avatar_Operation_Update_Success)
				)
			}

			is UbiImageOrPhotoPickerState.Result.Error -> {
				// Routed to the catch block, which shows it as an error.
				throw result.ubiError
			}

			else -> {
				// Any result other than Submit or Error counts as a cancel; it is thrown so the
				// catch below can drop it silently.
				throw UbiError.UserCancelled
			}
		}
	} catch (e : Exception) {
		// A user cancel ends the flow with no error dialog; every other exception is reported.
		if (e !is UbiError.UserCancelled) {
			UbiApp.singleton.dialogEventDispatcher.showError(context = context, throwable = e)
		}
	} finally {
		// Runs on every exit, including cancel and picker error, where showLoading was never
		// called, so hideLoading is reached without a matching show.
		UbiApp.singleton.dialogEventDispatcher.hideLoading()
	}
}
