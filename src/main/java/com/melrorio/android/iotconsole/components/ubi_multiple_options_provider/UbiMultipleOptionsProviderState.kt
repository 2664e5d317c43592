/*
 * Holds the observable state of a multiple-option selection panel and lets a suspending caller
 * open it and await the answer. open publishes the title, options, initial selection and
 * empty-allowed flag, marks the panel presented, then suspends in waitResult until a Result is
 * emitted on result. The first emitted Result hides the panel and becomes open's return value.
 */
package com.melrorio.android.iotconsole.components.ubi_multiple_options_provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiMultipleOptionsProviderState {
    private val _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()

    private val _options = MutableStateFlow<List<UbiMultipleOptionsProviderPanelOption>>(
        emptyList()
    )
    var options = _options.asStateFlow()

    private val _initOptions = MutableStateFlow<List<UbiMultipleOptionsProviderPanelOption>>(
        emptyList()
    )
    var initOptions = _initOptions.asStateFlow()

    private val _allowedEmpty = MutableStateFlow(false)
    val allowedEmpty = _allowedEmpty.asStateFlow()

    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()
    /**
     * With default settings this shared flow has no replay or buffer, so only results emitted
     * while waitResult is collecting reach open.
     */
    val result = MutableSharedFlow<Result>()

    init {
        _isPresented.value = false
        _title.value = ""
        _options.value = emptyList()
        _initOptions.value = emptyList()
        _allowedEmpty.value = false
    }

    private suspend fun waitResult(): UbiMultipleOptionsProviderState.Result {
        // Placeholder that the first emitted result overwrites.
        var resultWait: UbiMultipleOptionsProviderState.Result = UbiMultipleOptionsProviderState.Result.Cancel

        // Takes the first emitted result, hides the panel and stops collecting
        result.takeWhile {
            _isPresented.value = false
            resultWait = it
            // Returning false ends collection after this first element.
            false
        }.collect { }
        return resultWait
    }

    suspend fun open(
        title: String,
        options: List<UbiMultipleOptionsProviderPanelOption>,
        initOptions: List<UbiMultipleOptionsProviderPanelOption> = emptyList(),
        allowedEmpty: Boolean = false
    ): Result {
        // State is written on the main dispatcher, and waitResult then runs in the caller's
        // context.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _title.value = title
            _options.value = options
            _initOptions.value = initOptions
            _allowedEmpty.value = allowedEmpty
        }
        return waitResult()
    }

    sealed class Result {
        data object Cancel : Result()
        /**
         * Carries the options chosen by the user.
         */
        data class Submit(val result: List<UbiMultipleOptionsProviderPanelOption>) : Result()
    }

}
