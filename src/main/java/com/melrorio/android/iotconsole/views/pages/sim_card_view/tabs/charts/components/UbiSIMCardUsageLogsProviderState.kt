/*
 * Keeps the state of a view that shows the usage records of one SIM card and lets a coroutine wait
 * until that view closes. open publishes the usage and its computed records on the main thread,
 * then suspends in waitResult. Whoever handles the view emits a Result on result. The first
 * emitted Result marks the view hidden and is returned to the caller of open.
 */
package com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts.components

import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCardUsage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiSIMCardUsageLogsProviderState {
    sealed class Result {
        data object Dismiss : Result()
    }

    private val _isPresented = MutableStateFlow(false)

    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    private val _simCardUsage = MutableStateFlow<UbiSIMCardUsage?>(null)

    val simCardUsage = _simCardUsage.asStateFlow()

    private val _records = MutableStateFlow<List<UbiSIMCardUsage.Record>?>(null)

    val records = _records.asStateFlow()

    val result = MutableSharedFlow<Result>()

    init {
        _isPresented.value = false
        _simCardUsage.value = null
        _records.value = null
    }

    private suspend fun waitResult(): Result {
        // Shared flows never complete, so this starting value is always replaced by the first
        // emitted result.
        var resultWait: Result = Result.Dismiss
        // Takes only the first emitted result and hides the view on it
        result.takeWhile {
            _isPresented.value = false
            resultWait = it
            false
        }.collect { }
        return resultWait
    }

    suspend fun open(simCardUsage: UbiSIMCardUsage): Result {
        // The published state is set and computeRecords runs on the main dispatcher.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _simCardUsage.value = simCardUsage
            when (val computeResult = simCardUsage.computeRecords(false)) {
                is UbiSIMCardUsage.ComputeRecordsResult.Success -> {
                    // Sorted with the newest date first.
                    _records.value = computeResult.records.sortedByDescending { it.date }
                }
                else -> {
                    // Any non-success result clears the records, so records left from an earlier
                    // open are not shown.
                    _records.value = null
                }
            }
        }
        // Result has no replay, so only a result emitted after this subscribes is received.
        return waitResult()
    }
}
