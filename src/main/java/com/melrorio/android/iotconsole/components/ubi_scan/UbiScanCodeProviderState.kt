/*
 * Tracks whether a code-scanning UI is shown and suspends a caller until that UI reports one
 * result. open sets isPresented to true on the main dispatcher, then collects the shared result
 * flow; the first emitted value clears the flag and is returned.
 */
package com.melrorio.android.iotconsole.components.ubi_scan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiScanCodeProviderState {

    private val _isPresented = MutableStateFlow(false)

    var isPresented = _isPresented.asStateFlow()

    init {
        _isPresented.value = false
    }

    /**
     * Created with no replay, so a value emitted while no open call is collecting never reaches a
     * later open.
     */
    val result = MutableSharedFlow<Result>()

    sealed class Result {
        data class Submit(val result: String) : Result()
        data object Cancel : Result()
        data object Album : Result()
        data object Manually : Result()
    }

    private suspend fun waitResult(): Result {
        // Returned only if the flow completes without emitting.
        var resultWait: Result = Result.Cancel
        // Stops collecting at the first emitted value, which becomes the result
        result.takeWhile { value ->
            _isPresented.value = false
            resultWait = value
            false
        }.collect {}
        return resultWait
    }

    suspend fun open(): Result {
        withContext(Dispatchers.Main) {
            _isPresented.value = true
        }
        return waitResult()
    }
}
