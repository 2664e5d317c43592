/*
 * Holds the presentation state of a code-entry panel and lets a caller suspend until a result
 * arrives. open sets isPresented and the recovery-code option on the main thread, then waits for
 * the first value emitted to result, which hides the panel. result has no replay buffer, so an
 * emission made before open starts collecting is lost.
 */
package com.melrorio.android.iotconsole.components.ubi_2facode_provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

class Ubi2FACodeProviderState {
    private val _isPresented: MutableStateFlow<Boolean> = MutableStateFlow(false)
    var isPresented:StateFlow<Boolean> = _isPresented.asStateFlow()

    private val _allowRecoveryCode: MutableStateFlow<AllowRecoveryCode> = MutableStateFlow(
        AllowRecoveryCode.Yes)
    var allowRecoveryCode:StateFlow<AllowRecoveryCode> = _allowRecoveryCode.asStateFlow()

    init {
        _isPresented.value = false
        _allowRecoveryCode.value = AllowRecoveryCode.Yes
    }

    val result: MutableSharedFlow<Result> = MutableSharedFlow()

    // Takes the first emitted result, hides the panel and stops collecting.
    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        result
            .takeWhile {
                _isPresented.value = false
                resultWait = it
                // Returning false ends collection after the first value, so each open call
                // consumes exactly one result.
                false
            }
            .collect()
        return resultWait
    }

    suspend fun open(allowRecoveryCode: AllowRecoveryCode): Result {
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _allowRecoveryCode.value = allowRecoveryCode
        }
        return waitResult()
    }

    sealed class Result {
        data object Cancel : Result()
        data class Submit(val mode: Mode, val code: String) : Result()
    }
}
