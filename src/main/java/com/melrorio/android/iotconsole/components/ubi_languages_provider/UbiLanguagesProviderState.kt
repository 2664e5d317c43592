/*
 * Holds the state of a language picker and lets a caller suspend until the user answers. open
 * publishes the presented flag, title and initial language, then waits on result, and the first
 * Cancel or Submit emitted there hides the picker and is returned.
 */
package com.melrorio.android.iotconsole.components.ubi_languages_provider

import com.melrorio.android.iotconsole.entities.UbiLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiLanguagesProviderState {
    sealed class Result {
        data object Cancel: Result()
        data class Submit(val language: UbiLanguage?): Result()
    }

    private val _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()
    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()
    private val _initLanguage = MutableStateFlow<UbiLanguage?>(null)
    val initLanguage = _initLanguage.asStateFlow()

    /**
     * Has no replay, so a result emitted while no open call is collecting is dropped.
     */
    val result = MutableSharedFlow<Result>()

    init {
        _isPresented.value = false
        _title.value = ""
        _initLanguage.value = null
    }

    // Takes the first emitted result, hides the provider and stops collecting.
    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        result
            .takeWhile {
                _isPresented.value = false
                resultWait = it
                // Returning false on the first value ends the collection right after that value is
                // stored.
                false
            }
            .collect {}
        return resultWait
    }

    suspend fun open(title: String, initLanguage: UbiLanguage?): Result {
        // The three values are set on the main dispatcher, and waiting then continues in the
        // caller's own context.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _title.value = title
            _initLanguage.value = initLanguage
        }
        return waitResult()
    }
}
