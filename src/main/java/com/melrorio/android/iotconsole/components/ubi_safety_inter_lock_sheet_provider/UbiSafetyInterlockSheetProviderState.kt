/*
 * Coordinates a sheet that a caller opens and then suspends on until a result arrives. open
 * publishes the presented flag, channel and feature through read-only state flows, then waits on
 * the shared result flow. The first Cancel or Submit emitted there hides the sheet and becomes the
 * return value of open. Only one result is consumed per call.
 */
package com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile

class UbiSafetyInterlockSheetProviderState {

    sealed class Result private constructor() {

        data object Cancel : Result()

        data class Submit(val result: String) : Result()
    }

    private val _isPresented: MutableStateFlow<Boolean>
    var isPresented: StateFlow<Boolean>

    private val _channel: MutableStateFlow<UbiChannel?>
    val channel: StateFlow<UbiChannel?>

    private val _feature: MutableStateFlow<UbiProductProfile.Feature?>
    val feature: StateFlow<UbiProductProfile.Feature?>

    /**
     * There is no replay buffer, so a result counts only if it is emitted while open is waiting on
     * this flow.
     */
    val result: MutableSharedFlow<Result> = MutableSharedFlow()

    init {
        _isPresented = MutableStateFlow(value = false)
        isPresented = _isPresented.asStateFlow()

        _channel = MutableStateFlow(value = null)
        channel = _channel.asStateFlow()

        _feature = MutableStateFlow(value = null)
        feature = _feature.asStateFlow()

        _isPresented.value = false
        _channel.value = null
        _feature.value = null
    }

    private suspend fun waitResult(
    ): Result {
        var waitResult: Result = Result.Cancel
        // Take only the first emitted result, hiding the sheet when it arrives
        result.takeWhile { receivedResult ->
            _isPresented.value = false
            waitResult = receivedResult
            // Returning false ends collection right after the first element, so the Cancel default
            // is always replaced.
            false
        }.collect {}

        return waitResult
    }

    suspend fun open(
        channel: UbiChannel?,
        feature: UbiProductProfile.Feature?,
    ) = run {
        // The state writes run on the main dispatcher before waiting begins, so the sheet is
        // visible before any result can be taken.
        withContext(context = Dispatchers.Main) {
            _isPresented.value = true
            _channel.value = channel
            _feature.value = feature
        }

        waitResult()
    }
}
