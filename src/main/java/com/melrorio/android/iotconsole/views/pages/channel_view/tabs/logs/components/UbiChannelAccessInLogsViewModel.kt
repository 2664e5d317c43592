/*
 * Loads one channel and its inbound access logs on the IO dispatcher and exposes the result to
 * Compose as observable state. Construction seeds the state with the expected channel id and
 * starts the first load at once, and reload runs the same load again. Composables read the state
 * through uiState, which collects the read-only flow. Errors, including a missing channel id, go
 * to the app's error dialog and are not stored in the state.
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
import com.melrorio.android.iotconsole.entities.log.AccessType
import com.melrorio.android.iotconsole.entities.log.UbiChannelAccessLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UbiChannelAccessInLogsViewModel(context: Context, expectChannelId: String?) : ViewModel() {
    private val _uiState: MutableStateFlow<UbiChannelAccessInLogsState>
    private val uiStateFlog: StateFlow<UbiChannelAccessInLogsState>

    init {
        // Channel and logs start null and become non-null only after a successful load.
        _uiState = MutableStateFlow(UbiChannelAccessInLogsState(expectChannelId, null, null))
        uiStateFlog = _uiState.asStateFlow()

        loadData(context)
    }

    @Composable
    fun uiState(): State<UbiChannelAccessInLogsState> {
        return uiStateFlog.collectAsState()
    }

    private fun loadData(context: Context) {
        viewModelScope.async(Dispatchers.IO) { loadDataSync(context) }
    }

    suspend fun loadDataSync(context: Context) {
        // The id comes from the state, and only the constructor sets it, so every reload fetches
        // the same channel.
        val channelId = _uiState.value.expectChannelId
        channelId?.also {
            try {
                val channel = UbiChannel.get(context, channelId)
                val logs = UbiChannelAccessLog.List(context, channel.channelId, AccessType.In)
                // Both fields are written in one assignment, so observers see the new channel and
                // logs together. If the load fails, the earlier values stay as they were.
                _uiState.value = _uiState.value.copy(channel = channel, logs = logs)
            } catch (ex: Exception) {
                UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
            }
        } ?: run {
            UbiApp.singleton.dialogEventDispatcher.showError(context, Exception("No expected channel id."))
        }
    }

    fun reload(context: Context) {
        loadData(context)
    }
}
