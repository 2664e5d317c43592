/*
 * Drives a dialog through state flows: open publishes the title, initial emails, template and
 * tips, marks the dialog presented, then suspends until a Result arrives on result. The first
 * Result hides the dialog and is returned, so each open call takes one answer.
 */
package com.melrorio.android.iotconsole.components.ubi_emails_provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile

class UbiEmailsWithTemplateProviderState {

    sealed class Result {

        data object Cancel : Result()

        data class Submit(val emails: List<String>, val customTemplate: String) : Result()
    }

    private val _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()

    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()

    private val _initEmails = MutableStateFlow<List<String>>(emptyList())
    var initEmails = _initEmails.asStateFlow()

    val initTemplateMutableStateFlow = MutableStateFlow("")
    val initTemplateStateFlow = initTemplateMutableStateFlow.asStateFlow()

    private var _templateTips = MutableStateFlow("")
    val templateTips = _templateTips.asStateFlow()

    /**
     * Has no replay or buffer, so a Result emitted while waitResult is not collecting is dropped,
     * not kept for the next open.
     */
    val result = MutableSharedFlow<Result>()

    // Waits for the first emitted result, hides the dialog and returns it.
    private suspend fun waitResult(): Result {

        var resultWait: Result = Result.Cancel

        // The predicate returns false on the first value, which ends collection after exactly one
        // Result.
        result.takeWhile { r ->
            _isPresented.value = false
            resultWait = r
            false
        }.collect {}

        return resultWait
    }

    suspend fun open(
        title: String,
        initEmails: List<String> = emptyList(),
        initTemplate: String,
        templateTips: String
    ): Result {

        // Dialog state is written on the main dispatcher before waitResult starts collecting.
        withContext(Dispatchers.Main) {

            _isPresented.value = true
            _title.value = title
            _initEmails.value = initEmails
            initTemplateMutableStateFlow.value = initTemplate
            _templateTips.value = templateTips
        }

        return waitResult()
    }

    init {
        _isPresented.value = false
        _title.value = ""
        _initEmails.value = emptyList()
        initTemplateMutableStateFlow.value = ""
        _templateTips.value = ""

    }
}
