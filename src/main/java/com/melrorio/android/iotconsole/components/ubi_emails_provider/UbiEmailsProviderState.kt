/*
 * Exposes a dialog's presented flag, title and starting emails as state flows, and lets a
 * coroutine open it and suspend until something emits a Result on the shared flow. The result flow
 * has no replay, so a result emitted before open starts collecting is not seen.
 */
package com.melrorio.android.iotconsole.components.ubi_emails_provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiEmailsProviderState() {

    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()

    private val _initEmails = MutableStateFlow(emptyList<String>())
    var initEmails: StateFlow<List<String>> = _initEmails.asStateFlow()

    val result = MutableSharedFlow<Result>()

    init {
        _isPresented.value = false
        _title.value = ""
        _initEmails.value = listOf()
    }

    // Suspends until the first result is emitted, hides the provider and returns that result.
    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        result
            .takeWhile { newResult: Result ->
                _isPresented.value = false
                resultWait = newResult
                // Returning false ends collection after the first emission, so each open consumes
                // at most one result and hides the provider.
                false
            }
            .collect() { }
        return resultWait
    }

    suspend fun open(title: String, initEmails: List<String> = listOf()): Result {
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _title.value = title
            _initEmails.value = initEmails
        }
        // The presented state is already set when waiting begins, so the caller stays suspended
        // until a result arrives or its coroutine is cancelled.
        return waitResult()
    }

    sealed class Result() {
        data object Cancel: Result()
        data class Submit(val result: List<String>): Result()
    }
}
