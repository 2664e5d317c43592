/*
 * Drives a timezone picker by exposing its visibility, title and starting timezone as state flows
 * and suspending the caller until a result arrives. open sets the three values on the main
 * dispatcher, then waits on the result flow for its first emission. Results must be emitted while
 * open is waiting, because a MutableSharedFlow with no replay drops values that have no collector.
 */
package com.melrorio.android.iotconsole.components.ubi_timezones_provider

import com.melrorio.android.iotconsole.entities.UbiTimezone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiTimezonesProviderState {

    /**
     * Submit can carry a null timezone, which is still distinct from Cancel.
     */
    sealed class Result {
        data object Cancel : Result()
        data class Submit(val timezone: UbiTimezone?) : Result()
    }

    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()

    private val _initTimezone = MutableStateFlow<UbiTimezone?>(null)
    val initTimezone = _initTimezone.asStateFlow()

    init {
        _isPresented.value = false
        _title.value = ""
        _initTimezone.value = null
    }

    val result = MutableSharedFlow<Result>()

    // Takes the first emitted result, hides the picker and returns it; Cancel if none arrives.
    private suspend fun waitResult(): Result {
        var resultValue: Result = Result.Cancel
        // Returning false ends collection after the first item, so the lambda's side effects run
        // exactly once.
        result.takeWhile { result ->
            _isPresented.value = false
            resultValue = result
            false
        }.collect()
        return resultValue
    }

    suspend fun open(title: String, initTimezone: UbiTimezone?): Result {
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _title.value = title
            _initTimezone.value = initTimezone
        }
        return waitResult()
    }
}
