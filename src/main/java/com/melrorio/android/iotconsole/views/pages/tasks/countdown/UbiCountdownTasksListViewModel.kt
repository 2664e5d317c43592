/*
 * Loads one channel and its countdown schedulers for a list screen and exposes the result to
 * Compose as observable state. reload starts loadDataSync on the IO dispatcher inside
 * viewModelScope. loadDataSync reads the requested channel id from the current state, fetches the
 * channel and then its Countdown schedulers, and writes each step into the single
 * MutableStateFlow. Failures go to the app-wide error dialog rather than into the state.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.get
import com.melrorio.android.iotconsole.entities.channel.v2.listSchedulers
import com.melrorio.android.iotconsole.entities.scheduler.SchedulerType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UbiCountdownTasksListViewModel(expectChannelId: String?): ViewModel() {
    /**
     * Every update below copies the current value, so fields it does not touch keep their values.
     */
    private val _uiState = MutableStateFlow(UbiCountdownTasksListState(expectChannelId, null, null))
    private val uiStateFlog: StateFlow<UbiCountdownTasksListState> = _uiState.asStateFlow()

    @Composable
    fun uiState(): State<UbiCountdownTasksListState> = uiStateFlog.collectAsState()

    private fun loadData(context: Context) {
        viewModelScope.async(Dispatchers.IO) {
            loadDataSync(context)
        }
    }

    /**
     * Can be called directly from a coroutine; with no channel id it clears loading, reports an
     * error and returns before any fetch.
     */
    suspend fun loadDataSync(context: Context) {
        val channelId = _uiState.value.expectChannelId?: kotlin.run {
            _uiState.value = _uiState.value.copy(isLoading = false)
            UbiApp.singleton.dialogEventDispatcher.showError(context, Exception("No expected channel id."))
            return
        }

        _uiState.value = _uiState.value.copy(isLoading = true)
        try {
            val channel = UbiChannel.get(context, channelId)
            val schedulers = channel.listSchedulers(context, listOf(SchedulerType.Countdown))

            // Channel and schedulers are written in one update, so a successful load never shows a
            // channel without its scheduler list.
            _uiState.value = _uiState.value.copy(channel = channel, schedulers = schedulers, isLoading = false)
        } catch (e: Exception) {
            _uiState.value = _uiState.value.copy(isLoading = false)
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }

    fun reload(context: Context) {
        loadData(context)
    }
}
