/*
 * Keeps the schedule task list state in a private MutableStateFlow and exposes it read-only, with
 * uiState() collecting it into Compose state. reload starts loadDataSync on viewModelScope with
 * the IO dispatcher, and callers can also await loadDataSync directly. It fetches the channel
 * first and then its schedulers. isLoading is set to false on every exit path, and each failure is
 * shown through the error dialog dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.schedule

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

/**
 * expectChannelId is fixed at construction and is the only input the loads use.
 */
class UbiScheduleTasksListViewModel(expectChannelId: String?) : ViewModel() {
    private val _uiState = MutableStateFlow(
        UbiScheduleTasksListState(
            expectChannelId = expectChannelId,
            channel = null,
            schedulers = null,
            isLoading = false,
        )
    )
    /**
     * Read-only view, so only this class can write the state.
     */
    private val uiStateFlog: StateFlow<UbiScheduleTasksListState> = _uiState.asStateFlow()

    /**
     * Must be called from composition; the returned State follows every write to _uiState.
     */
    @Composable
    fun uiState(): State<UbiScheduleTasksListState> = uiStateFlog.collectAsState()

    private fun loadData(context: Context) {
        // The returned Deferred is dropped, and overlapping reloads are not cancelled, so
        // whichever load finishes last writes the final state.
        viewModelScope.async(Dispatchers.IO) {
            loadDataSync(context)
        }
    }

    suspend fun loadDataSync(context: Context) {
        // Without an id nothing is fetched: the flag is cleared and an error is shown.
        val channelId = _uiState.value.expectChannelId ?: kotlin.run {
            _uiState.value = _uiState.value.copy(isLoading = false)
            UbiApp.singleton.dialogEventDispatcher.showError(context, Exception("No expected channel id."))
            return
        }

        // The flag is raised only after the id check passes, so observers see loading only while a
        // request is really running.
        _uiState.value = _uiState.value.copy(isLoading = true)
        try {
            // The channel must come first because schedulers are listed through it.
            val channel = UbiChannel.get(context, channelId)
            // Only schedule-type schedulers belong to this list.
            val schedulers = channel.listSchedulers(context, listOf(SchedulerType.Schedule))
            // Channel, schedulers and flag go out in one copy, so observers never see a new
            // channel with old schedulers.
            _uiState.value = _uiState.value.copy(channel = channel, schedulers = schedulers, isLoading = false)
        } catch (e: Exception) {
            // Channel and schedulers of an earlier load are kept; only the flag is cleared.
            _uiState.value = _uiState.value.copy(isLoading = false)
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }

    fun reload(context: Context) {
        // Returns at once; the result arrives later through uiState.
        loadData(context)
    }
}
