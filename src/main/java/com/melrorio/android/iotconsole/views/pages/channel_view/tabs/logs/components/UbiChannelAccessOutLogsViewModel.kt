/*
 * Loads one channel and its Out-type access logs on the IO dispatcher when constructed, and again
 * on each reload call. Results go into a single MutableStateFlow. Its state starts with the
 * requested id and a null channel and logs. The composable uiState collects that flow, so the
 * screen recomposes when loading finishes. Failures, including a missing id, are reported through
 * the app's dialog dispatcher and leave the state unchanged.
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

class UbiChannelAccessOutLogsViewModel(context: Context, expectChannelId: String?) : ViewModel() {

    private val _uiState = MutableStateFlow(
        UbiChannelAccessOutLogsState(
            expectChannelId = expectChannelId,
            channel = null,
            logs = null
        )
    )
    private val uiStateFlog: StateFlow<UbiChannelAccessOutLogsState> = _uiState.asStateFlow()

    init {
        loadData(context)
    }

    @Composable
    fun uiState(): State<UbiChannelAccessOutLogsState> = uiStateFlog.collectAsState()

    private fun loadData(context: Context) {
        // The returned Deferred is not kept, so nothing awaits the load; the job runs in
        // viewModelScope and is cancelled when the ViewModel is cleared.
        viewModelScope.async(Dispatchers.IO) { loadDataSync(context) }
    }

    suspend fun loadDataSync(context: Context) {
        val expectChannelId = _uiState.value.expectChannelId

        if (expectChannelId != null) {
            try {
                // The channel is fetched first because the log query uses its channelId rather
                // than the requested id.
                val channel = UbiChannel.get(context, expectChannelId)
                val list = UbiChannelAccessLog.List(
                    context,
                    channel.channelId,
                    AccessType.Out
                )
                // Channel and logs are set in one copy, keeping expectChannelId, so the screen
                // never sees one without the other.
                _uiState.value = _uiState.value.copy(
                    channel = channel,
                    logs = list
                )
            } catch (e: Exception) {
                UbiApp.singleton.dialogEventDispatcher.showError(
                    context, e
                )
            }
        } else {
            UbiApp.singleton.dialogEventDispatcher.showError(
                context, Exception("No expected channel id.")
            )
        }
    }

    fun reload(context: Context) {
        loadData(context)
    }
}
