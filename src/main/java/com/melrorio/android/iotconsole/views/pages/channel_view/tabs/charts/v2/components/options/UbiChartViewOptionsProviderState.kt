/*
 * Holds the state of an options menu that a suspending caller opens and then awaits. open switches
 * to the main dispatcher to set the presented flag and publish the channel and initial period and
 * misc values, then suspends until something emits on result. The first Result emitted after that
 * clears the presented flag and is returned to the caller.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.empty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

/**
 * Provide chart view options menu
 */
class UbiChartViewOptionsProviderState {

    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    private val _channel = MutableStateFlow(UbiChannel.empty)
    val channel = _channel.asStateFlow()

    private val _initPeriod = MutableStateFlow<Period>(Period.Recently)
    val initPeriod = _initPeriod.asStateFlow()

    private val _initMisc = MutableStateFlow<Misc>(Misc.default)
    val initMisc = _initMisc.asStateFlow()

    sealed class Result {
        data object Cancel : Result()
        data class Submit(val period: Period, val misc: Misc) : Result()
    }

    /**
     * Has no replay, so a Result emitted while no open call is collecting is not kept for a later
     * open.
     */
    val result = MutableSharedFlow<Result>()

    init {
        _isPresented.value = false
        _channel.value = UbiChannel.empty
        _initPeriod.value = Period.Recently
        _initMisc.value = Misc.default
    }

    private suspend fun waitResult() : Result {
        // Overwritten by the first emitted value; returning false from takeWhile ends collection
        // right after that one item.
        var resultWait: Result = Result.Cancel
        // take only the first emitted result, then stop collecting
        result.takeWhile {
            _isPresented.value = false
            resultWait = it
            false
        }
        .collect { }
        return resultWait
    }

    suspend fun open(channel: UbiChannel, initPeriod: Period, initMisc: Misc): Result {

        // These writes finish before waiting starts, so the new values are already set when
        // waitResult begins collecting.
        withContext(Dispatchers.Main) {
            _isPresented.value = true

            _channel.value = channel
            _initPeriod.value = initPeriod
            _initMisc.value = initMisc
        }

        // wait for the result
        return waitResult()
    }

}
