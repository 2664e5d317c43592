/*
 * Keeps the channel list for the my-channels screen in a state flow and refreshes it on
 * IO-dispatcher coroutines in viewModelScope. reload gets its channels from
 * UbiChannel.allChannels, while reloadWithNewChannels publishes a list the caller supplies. Both
 * then ask the widget service to refresh all widgets. Errors go to the app's error dialog
 * dispatcher instead of propagating.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.allChannels
import com.melrorio.android.iotconsole.services.UbiWidgetService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UbiMyChannelsListUiViewModel : ViewModel() {
	private val _uiState = MutableStateFlow(UbiMyChannelsListUiState())
	val uiState: StateFlow<UbiMyChannelsListUiState> = _uiState.asStateFlow()

	suspend fun loadDataSync(context: Context) {
		try {
			val channels = UbiChannel.allChannels(context)
			// copy keeps the other state fields. Until the first successful load, channels stays
			// null, which is distinct from an empty list.
			_uiState.value = _uiState.value.copy(channels = channels)
			// Update all widgets with the reloaded channels.
			UbiWidgetService.singleton.notifyAllWidgetsUpdate(context)
		} catch (e: Exception) {
			// If loading throws, the previous state is kept. If only the widget update throws, the
			// new channels have already been published.
			UbiApp.singleton.dialogEventDispatcher.showError(context, e)
		}
	}

	private suspend fun loadDataWithNewChannels(context: Context, newChannels: List<UbiChannel>) {
		try {
			_uiState.value = _uiState.value.copy(channels = newChannels)
			// Update all widgets with the new channels.
			UbiWidgetService.singleton.notifyAllWidgetsUpdate(context)
		} catch (e: Exception) {
			UbiApp.singleton.dialogEventDispatcher.showError(context, e)
		}
	}

	fun reload(context: Context) {
		viewModelScope.launch(Dispatchers.IO) {
			loadDataSync(context)
		}
	}

	fun reloadWithNewChannels(context: Context, newChannels: List<UbiChannel>) {
		viewModelScope.launch(Dispatchers.IO) {
			loadDataWithNewChannels(context, newChannels)
		}
	}

}
