/*
 * Runs a text-entry provider as one suspending call. open shows it with an initial value on the
 * main dispatcher, then waits on the shared result flow until Cancel or Submit arrives, hides it
 * and returns that result.
 */
package com.melrorio.android.iotconsole.components.ubi_custom_server_provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile

class UbiCustomServerProviderState {
    private val _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()

    private val _initValue = MutableStateFlow("")
    var initValue = _initValue.asStateFlow()

    init {
        _isPresented.value = false
        _initValue.value = ""
    }

    sealed class Result {
        data object Cancel : Result()

        data class Submit(val result: String) : Result()
    }

    /**
     * With no replay or buffer, a result emitted while no open call is collecting is lost.
     */
    val result = MutableSharedFlow<Result>()

    // Suspends until the first emitted result, hides the provider and returns it.
    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        result.takeWhile {
            _isPresented.value = false
            resultWait = it
            // Returning false stops takeWhile after the first item, so only one result is taken.
            false
        }.collect {}
        return resultWait
    }

    suspend fun open(
        initValue: String
    ): Result {
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _initValue.value = initValue
        }
        return waitResult()
    }
}
