/*
 * Loads one channel and its Loop and LoopX schedulers into a state flow that composables observe.
 * reload launches loadDataSync on the IO dispatcher in viewModelScope. loadDataSync sets
 * isLoading, fetches the channel by expectChannelId, then publishes the channel and its
 * schedulers. On failure it clears isLoading and passes the error to the app's dialog dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.loop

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

class UbiLoopTasksListViewModel(expectChannelId: String?) : ViewModel() {
    /**
     * Starts with no channel or schedulers and isLoading false, so the first collected state means
     * nothing is loaded yet.
     */
    private val _uiState = MutableStateFlow(
        UbiLoopTasksListState(
            expectChannelId = expectChannelId,
            channel = null,
            schedulers = null,
            isLoading = false,
        )
    )
    private val uiStateFlog: StateFlow<UbiLoopTasksListState> = _uiState.asStateFlow()

    /**
     * Must be called from a composable; the returned State recomposes callers each time _uiState
     * receives a new value.
     */
    @Composable
    fun uiState(): State<UbiLoopTasksListState> = uiStateFlog.collectAsState()

    private fun loadData(context: Context) {
        // Runs off the main thread and is cancelled along with the ViewModel's scope.
        viewModelScope.async(Dispatchers.IO) {
            loadDataSync(context)
        }
    }

    suspend fun loadDataSync(context: Context) {
        // A null id skips fetching entirely and goes straight to the error branch.
        if (uiStateFlog.value.expectChannelId != null) {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val channel = UbiChannel.get(context, uiStateFlog.value.expectChannelId!!)
                val schedulers = channel.listSchedulers(context, listOf(SchedulerType.Loop, SchedulerType.LoopX))
                _uiState.value = _uiState.value.copy(
                    channel = channel,
                    schedulers = schedulers,
                    isLoading = false,
                )
            } catch (e: Exception) {
                // The earlier channel and schedulers are kept, so a failed reload leaves the
                // previous data in place.
                _uiState.value = _uiState.value.copy(isLoading = false)
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            }
        } else {
            _uiState.value = _uiState.value.copy(isLoading = false)
            UbiApp.singleton.dialogEventDispatcher.showError(context, Exception("No expected channel id."))
        }
    }

    fun reload(context: Context) {
        loadData(context)
    }
}
