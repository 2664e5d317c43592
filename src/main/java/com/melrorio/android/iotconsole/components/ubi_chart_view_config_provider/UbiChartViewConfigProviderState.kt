/*
 * Lets a caller present a config view with optional initial upper and lower values and suspend
 * until the view answers. open sets the presented flag and initial values on the main dispatcher,
 * then waits on result. The view observes isPresented, initUpper and initLower, and reports its
 * answer by emitting Submit or Cancel into result.
 */
package com.melrorio.android.iotconsole.components.ubi_chart_view_config_provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile

class UbiChartViewConfigProviderState {
    private val _isPresented: MutableStateFlow<Boolean> = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()

    private val _initUpper: MutableStateFlow<Double?> = MutableStateFlow(null)
    val initUpper = _initUpper.asStateFlow()

    private val _initLower: MutableStateFlow<Double?> = MutableStateFlow(null)
    val initLower = _initLower.asStateFlow()

    /**
     * There is no replay, so a result emitted while no open call is collecting is dropped.
     */
    val result = MutableSharedFlow<Result>()

    sealed class Result {
        data class Submit(val upper: Double?, val lower: Double?) : Result()
        data object Cancel : Result()
    }

    init {
        this._isPresented.value = false
        this._initUpper.value = null
        this._initLower.value = null
    }

    // Suspends until the first result is emitted, hides the provider and returns that result.
    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        // The predicate returns false on the first element, so collection stops after capturing
        // exactly one result per open call.
        this.result.takeWhile { result ->
            this._isPresented.value = false
            resultWait = result
            false
        }.collect { }
        return resultWait
    }

    suspend fun open(initUpper: Double?, initLower: Double?): Result {
        // Only these state updates run on Main; waiting continues in the caller's context.
        withContext(Dispatchers.Main) {
            this@UbiChartViewConfigProviderState._isPresented.value = true
            this@UbiChartViewConfigProviderState._initUpper.value = initUpper
            this@UbiChartViewConfigProviderState._initLower.value = initLower
        }
        return this.waitResult()
    }
}
