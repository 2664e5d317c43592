/*
 * Holds the observable state of a confirmation chooser and lets a caller suspend until an option
 * is submitted or the chooser is cancelled. open publishes the title, options and visible flag on
 * the main dispatcher, then waits on result. The first Cancel or Submit emitted into result hides
 * the chooser and is returned. Because result has no replay, an emission made while nobody waits
 * is dropped.
 */
package com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

class UbiSystemConfirmationsProviderState {
    /**
     * The random default id keeps two options with equal label and raw unequal as data objects.
     */
    data class Option(
        val id: UUID = UUID.randomUUID(),
        val label: Any,
        val raw: Any? = null,
    )

    sealed class Result {
        data object Cancel : Result()

        data class Submit(
            val option: Option,
        ) : Result()
    }

    private var _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()

    private val _options = MutableStateFlow<List<Option>>(emptyList())
    val options = _options.asStateFlow()

    private val _title = MutableStateFlow<Any>("")
    val title = _title.asStateFlow()

    val result = MutableSharedFlow<Result>()

    init {
        _isPresented.value = false
        _title.value = ""
        _options.value = emptyList()
    }

    // Suspends until the first result is emitted, hides the confirmation and returns that result.
    private suspend fun waitResult(): Result {
        var ref: Result = Result.Cancel
        result
            .takeWhile {
                _isPresented.value = false
                ref = it
                // Returning false ends the flow after its first element, so collect finishes with
                // ref holding that result.
                return@takeWhile false
            }
            .collect { }
        return ref
    }

    suspend fun open(title: Any, options: List<Option>): Result {
        // This launch is not joined, so waiting starts without waiting for the state update to
        // run.
        CoroutineScope(Dispatchers.Main).launch {
            _isPresented.value = true
            _title.value = title
            _options.value = options
        }
        return waitResult()
    }
}
