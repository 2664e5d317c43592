/*
 * Holds the state for a settings prompt and turns showing it into a suspend call. open publishes
 * the presented flag, type and message as read-only StateFlows for a UI to observe, then waits on
 * the shared result flow. The first result emitted there hides the prompt and is returned to the
 * caller.
 */
package com.melrorio.android.iotconsole.components.ubi_open_settings_provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiOpenSettingsProviderState {

    private val _isPresented: MutableStateFlow<Boolean> = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    private val _type: MutableStateFlow<OpenSettingsType> = MutableStateFlow(OpenSettingsType.Unknown)
    var type: StateFlow<OpenSettingsType> = _type.asStateFlow()

    private val _message: MutableStateFlow<String> = MutableStateFlow("")
    var message: StateFlow<String> = _message.asStateFlow()

    /**
     * Created with no replay or buffer, so a result counts only if it is emitted while open is
     * waiting, and emit suspends until that waiting collector takes it.
     */
    val result: MutableSharedFlow<Result> =
        MutableSharedFlow()

    init {
        _isPresented.value = false
        _type.value = OpenSettingsType.Unknown
        _message.value = ""
    }

    private suspend fun waitResult(): Result {
        var waitResult: Result = Result.Dismiss
        // Stops after the first emitted result, hiding the dialog and keeping that result.
        result
            .takeWhile { result ->
                _isPresented.value = false
                // Returning false ends collection at the first item, and this assignment is how
                // that item leaves the lambda.
                waitResult = result
                return@takeWhile false
            }
            .collect { }
        return waitResult
    }

    suspend fun open(
        type: OpenSettingsType = OpenSettingsType.Unknown,
        message: String = ""
    ): Result {
        // The prompt fields are set on the main dispatcher, and waiting begins only after this
        // block has finished.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _type.value = type
            _message.value = message
        }

        // Suspends until a result arrives; for example, a Dismiss emitted by the UI is returned
        // here after isPresented has gone back to false.
        return waitResult()
    }

    sealed class Result {
        data object Dismiss : Result()
    }

}
