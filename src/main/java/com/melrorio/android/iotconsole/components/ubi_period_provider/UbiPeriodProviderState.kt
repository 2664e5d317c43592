/*
 * Runs a period picker panel as a suspending request. open publishes the panel's inputs as state
 * flows for the UI to observe, then suspends until a Result is emitted on result. The first
 * emitted Result hides the panel and is returned to the caller, so open returns only after some
 * code emits Submit or Cancel.
 */
package com.melrorio.android.iotconsole.components.ubi_period_provider

import com.melrorio.android.iotconsole.R
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiPeriodProviderState {
    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    private val _allowedModes = MutableStateFlow<List<UbiPeriodProviderPanelMode>>(emptyList())
    var allowedModes: StateFlow<List<UbiPeriodProviderPanelMode>> = _allowedModes.asStateFlow()

    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()

    private val _message = MutableStateFlow("")
    val message = _message.asStateFlow()

    private val _initBegin = MutableStateFlow<Date?>(null)
    val initBegin = _initBegin.asStateFlow()

    private val _initEnd = MutableStateFlow<Date?>(null)
    val initEnd = _initEnd.asStateFlow()

    private val _minDate = MutableStateFlow<Date?>(null)
    val minDate = _minDate.asStateFlow()

    private val _maxDate = MutableStateFlow<Date?>(null)
    val maxDate = _maxDate.asStateFlow()

    /**
     * Holds a string resource id for the submit button; it is 0 until open sets it.
     */
    private val _onSubmitText = MutableStateFlow(0)
    val onSubmitText = _onSubmitText.asStateFlow()

    init {
        _isPresented.value = false
        _allowedModes.value = emptyList()
        _title.value = ""
        _message.value = ""
        _initBegin.value = null
        _initEnd.value = null
        _minDate.value = null
        _maxDate.value = null
        _onSubmitText.value = 0
    }

    sealed class Result {
        data class Submit(val result: UbiPeriodProviderPanelPeriod) : Result()
        data object Cancel : Result()
    }

    /**
     * This flow has no replay, so a Result emitted while no open call is collecting is dropped,
     * not kept for a later open.
     */
    val result = MutableSharedFlow<Result>()

    // Waits for the first emitted result, hides the panel and returns it.
    private suspend fun waitResult(): Result {
        var result: Result = Result.Cancel
        // Returning false ends the flow at its first value, after the lambda has hidden the panel
        // and stored that value; collect then returns.
        this.result.takeWhile {
            _isPresented.value = false
            result = it
            false
        }.collect { }
        return result
    }

    /**
     * For example, open(title = "X", allowedModes = listOf(BeginOnly)) shows the panel with one
     * mode and suspends until a Result arrives.
     */
    suspend fun open(
        allowedModes: List<UbiPeriodProviderPanelMode> = UbiPeriodProviderPanelMode.values().toList(),
        title: String,
        message: String = "",
        initBegin: Date? = null,
        initEnd: Date? = null,
        minDate: Date? = null,
        maxDate: Date? = null,
        onSubmitText: Int = R.string.Submit,
    ): Result {
        // The state writes run on Dispatchers.Main; the wait after them runs in the caller's
        // context.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _allowedModes.value = allowedModes
            _title.value = title
            _message.value = message
            _initBegin.value = initBegin
            _initEnd.value = initEnd
            _minDate.value = minDate
            _maxDate.value = maxDate
            _onSubmitText.value = onSubmitText
        }
        return this.waitResult()
    }
}
