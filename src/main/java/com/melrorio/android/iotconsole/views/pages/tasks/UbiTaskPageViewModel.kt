/*
 * Loads a channel and one of its schedulers for the task page and exposes them to Compose as
 * state. The constructor puts the requested channel id, type and scheduler id into the state, and
 * init starts loading at once. loadDataSync reads those values back from the state, fetches the
 * channel, then builds or finds the scheduler and stores both in a copy of the state. Failures go
 * to the app's dialog dispatcher and leave the state as it was, and reload runs the same load
 * again.
 */
package com.melrorio.android.iotconsole.views.pages.tasks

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
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPort
import com.melrorio.android.iotconsole.entities.scheduler.SchedulerType
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UbiTaskPageViewModel(context: Context, expectChannelId: String?, expectType: String?, expectSchedulerId: String?) : ViewModel() {

    private val _uiState = MutableStateFlow(UbiTaskPageViewState(expectChannelId, expectType, expectSchedulerId, null, null))

    private val uiStateFlog: StateFlow<UbiTaskPageViewState> = _uiState.asStateFlow()

    init {
        loadData(context)
    }

    @Composable
    fun uiState(): State<UbiTaskPageViewState> = uiStateFlog.collectAsState()

    private fun loadData(context: Context) {
        // Runs on the IO dispatcher inside viewModelScope, so the load is cancelled when the
        // ViewModel is cleared.
        viewModelScope.async(Dispatchers.IO) {
            loadDataSync(context)
        }
    }

    suspend fun loadDataSync(context: Context) {
        val expectChannelId = _uiState.value.expectChannelId
        val expectType = _uiState.value.expectType
        val expectSchedulerId = _uiState.value.expectSchedulerId
        // Both ids are required, but the type may be null; a null type takes the Loop branches
        // below.
        if (expectChannelId != null && expectSchedulerId != null) {
            try {
                val channel = UbiChannel.get(context, expectChannelId)
                // The id "0" asks for a new empty scheduler; for example, type "Countdown" gives
                // an empty Countdown with no port, while any other type gives an empty Loop with
                // port "0".
                val scheduler = when (expectSchedulerId) {
                    "0" -> {
                        if (expectType == "Schedule") {
                            UbiScheduler.emptyOf(SchedulerType.Schedule)
                        } else if (expectType == "Countdown") {
                            UbiScheduler.emptyOf(SchedulerType.Countdown)
                        } else {
                            UbiScheduler.emptyOf(SchedulerType.Loop, UbiActionCommandPort(expectSchedulerId))
                        }
                    }
                    "port1", "port2", "port3", "port4" -> {
                        if (expectType == "Schedule") {
                            UbiScheduler.emptyOf(SchedulerType.Schedule, UbiActionCommandPort(expectSchedulerId))
                        } else if (expectType == "Countdown") {
                            UbiScheduler.emptyOf(SchedulerType.Countdown, UbiActionCommandPort(expectSchedulerId))
                        } else {
                            UbiScheduler.emptyOf(SchedulerType.Loop, UbiActionCommandPort(expectSchedulerId))
                        }
                    }
                    else -> {
                        val schedulerType = if (expectType == "Schedule") {
                            listOf(SchedulerType.Schedule)
                        } else if (expectType == "Countdown") {
                            listOf(SchedulerType.Countdown)
                        } else {
                            listOf(SchedulerType.Loop, SchedulerType.LoopX)
                        }
                        // A missing scheduler leaves the state without one
                        try {
                            channel.listSchedulers(context, schedulerType).first { it.s_id == expectSchedulerId }
                        } catch (e: NoSuchElementException) {
                            null
                        }
                    }
                }
                // The state changes only after the channel and the scheduler both resolve, and
                // copy keeps the expected ids, so reload asks for the same data.
                _uiState.value = _uiState.value.copy(channel = channel, scheduler = scheduler)
            } catch (e: Exception) {
                // This also catches a failing channel fetch, so the page keeps its earlier channel
                // and scheduler.
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            }
        } else {
            UbiApp.singleton.dialogEventDispatcher.showError(context, Exception("No expected channel id."))
        }
    }

    fun reload(context: Context) = loadData(context)
}
