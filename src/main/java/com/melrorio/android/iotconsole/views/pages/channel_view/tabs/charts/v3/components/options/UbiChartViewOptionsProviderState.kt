/*
 * Holds the state of a chart-options view and lets a caller suspend until that view answers. The
 * open method publishes the channel, initial period and misc settings as read-only state flows and
 * raises isPresented. It then waits for the first value on the shared result flow. Receiving that
 * value lowers isPresented and returns the value to the caller.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.empty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiChartViewOptionsProviderState {
    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()
    private val _channel = MutableStateFlow(UbiChannel.empty)
    val channel = _channel.asStateFlow()
    private val _initPeriod = MutableStateFlow<Period>(Period.Recently)
    val initPeriod = _initPeriod.asStateFlow()
    private val _initMisc = MutableStateFlow(Misc.default)
    val initMisc = _initMisc.asStateFlow()
    /**
     * This flow has no replay, so a value emitted while no open call is collecting is dropped.
     */
    val result = MutableSharedFlow<Result>()

    init {
        _isPresented.value = false
        _channel.value = UbiChannel.empty
        _initPeriod.value = Period.Recently
        _initMisc.value = Misc.default
    }

    // Suspends until the first result is emitted, then hides the options view and returns it.
    private suspend fun waitResult(): Result {
        // Cancel is kept only if collection ends with no value, which a shared flow does not do by
        // itself.
        var resultWait: Result = Result.Cancel
        result.takeWhile {
            _isPresented.value = false
            resultWait = it
            // Returning false stops takeWhile after the first value, which ends collection and
            // lets the function return.
            false
        }.collect { }
        return resultWait
    }

    suspend fun open(channel: UbiChannel, initPeriod: Period, initMisc: Misc): Result {
        // The new inputs are set on the main dispatcher before waiting starts, so any later answer
        // belongs to this call.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _channel.value = channel
            _initPeriod.value = initPeriod
            _initMisc.value = initMisc
        }
        return waitResult()
    }

    sealed class Result {
        data object Cancel : Result()
        data class Submit(val period: Period, val misc: Misc) : Result()
    }
}
