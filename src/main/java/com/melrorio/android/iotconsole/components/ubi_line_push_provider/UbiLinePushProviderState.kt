/*
 * Holds the state for a modal push-provider editor and lets a coroutine suspend until the editor
 * reports an outcome. open() publishes the initial data and sets isPresented on the main
 * dispatcher, then waits for the first Result emitted on result. Receiving that Result clears
 * isPresented and returns it to the caller, so the UI side only has to observe the two state flows
 * and emit once.
 */
package com.melrorio.android.iotconsole.components.ubi_line_push_provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile

class UbiLinePushProviderState {
    sealed class Result {
        data class Submit(val result: UbiLinePushProviderData): Result()
        data object Cancel: Result()
    }

    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    private val _initData = MutableStateFlow(UbiLinePushProviderData(language = Language.fromValue("en") ?: Language.EN, template = ""))
    val initData = _initData.asStateFlow()

    init {
        _isPresented.value = false
        _initData.value = UbiLinePushProviderData(language = Language.fromValue("en") ?: Language.EN, template = "")
    }

    /**
     * Built with no replay or buffer, so a Result emitted while no open() call is collecting is
     * dropped rather than queued for later.
     */
    val result = MutableSharedFlow<Result>()

    private suspend fun waitResult(): Result {
        // A shared flow never completes, so collect only ends after a value arrives; this initial
        // Cancel is not what callers receive.
        var receivedResult: Result = Result.Cancel
        // Returning false stops collection after the first emitted result
        result.takeWhile { value ->
            _isPresented.value = false
            receivedResult = value
            false
        }.collect { }

        return receivedResult
    }

    suspend fun open(initData: UbiLinePushProviderData): Result {
        // The presented flag and the init data are both set before the caller suspends, so
        // observers see them as soon as the editor appears.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _initData.value = initData
        }
        return waitResult()
    }
}
