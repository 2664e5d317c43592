/*
 * Loads the channel for the expected id, and then that channel's logs, on the IO dispatcher when
 * constructed. It exposes the result to composables through uiState(), which collects a private
 * state flow. Reload repeats the same load, and failures go to the app's error dialog dispatcher
 * instead of into the state.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.get
import com.melrorio.android.iotconsole.entities.log.UbiChannelTriggerLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class UbiChannelTriggerLogsViewModel(context: Context, expectChannelId: String?) : ViewModel() {
    private val _uiState = MutableStateFlow(
        UbiChannelTriggerLogsState(
            expectChannelId = expectChannelId,
            channel = null,
            logs = null
        )
    )
    private val uiStateFlog = _uiState.asStateFlow()

    @Composable
    fun uiState(): State<UbiChannelTriggerLogsState> {
        return uiStateFlog.collectAsState()
    }

    init {
        // Init load
        loadData(context)
    }

    private fun loadData(context: Context) {
        viewModelScope.async(Dispatchers.IO) {
            loadDataSync(context)
        }
    }

    suspend fun loadDataSync(context: Context) {
        val expectChannelId = _uiState.value.expectChannelId
        if (expectChannelId == null) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, Exception("No expected channel id."))
            return
        }

        try {
            val channel = UbiChannel.get(context, expectChannelId)
            val logs = UbiChannelTriggerLog.List(context, channel.channelId)
            val newState = _uiState.value.copy(
                channel = channel,
                logs = logs
            )
            // Channel and logs are published in one assignment, so readers never see one set
            // without the other.
            _uiState.value = newState
        } catch (e: Exception) {
            // The state is left as it was, so a failed first load keeps both values null and the
            // screen on its placeholder.
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }

    /**
     * State is not reset first, so previously loaded logs stay shown until the new load replaces
     * them.
     */
    fun reload(context: Context) {
        loadData(context)
    }
}
