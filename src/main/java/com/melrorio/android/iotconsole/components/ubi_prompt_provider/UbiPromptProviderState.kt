/*
 * Holds the observable state of one text prompt and turns showing it into a suspending call. open
 * publishes the prompt's type, texts and visible flag on the main dispatcher, then suspends until
 * a value is emitted to result. The first Result emitted there hides the prompt and becomes open's
 * return value, so the UI side collects the exposed flows and emits Submit or Cancel.
 */
package com.melrorio.android.iotconsole.components.ubi_prompt_provider

import androidx.compose.runtime.Stable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiPromptProviderState {
    private val _isPresented = MutableStateFlow(false)
    /**
     * Set to true by open and back to false when waitResult receives the first result.
     */
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    private val _type = MutableStateFlow<PromptType>(PromptType.Text)
    var type: StateFlow<PromptType> = _type.asStateFlow()

    private val _title = MutableStateFlow<String?>(null)
    val title = _title.asStateFlow()
    private val _message = MutableStateFlow("")
    val message = _message.asStateFlow()

    private val _initValue = MutableStateFlow("")
    val initValue = _initValue.asStateFlow()

    private val _placeholder = MutableStateFlow("")
    val placeholder = _placeholder.asStateFlow()

    private val _submitButtonLabel = MutableStateFlow("")
    val submitButtonLabel = _submitButtonLabel.asStateFlow()

    init {
        _isPresented.value = false
        _type.value = PromptType.Text
        _title.value = null
        _message.value = ""
        _initValue.value = ""
        _placeholder.value = ""
        _submitButtonLabel.value = ""
    }

    sealed class Result {
        data object Cancel : Result()

        @Stable
        data class Submit(val result: String) : Result()
    }

    /**
     * Has no replay, so only results emitted while waitResult is collecting reach open.
     */
    val result = MutableSharedFlow<Result>()
    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel

        // Takes the first emitted result, hides the prompt and stops collecting.
        result.takeWhile { res ->
            _isPresented.value = false
            resultWait = res
            // Returning false on the first element ends collection after one result, so each open
            // call returns once.
            false
        }.collect { }

        return resultWait
    }

    suspend fun open(
        type: PromptType,
        title: String? = null,
        message: String,
        initValue: String,
        placeholder: String,
        submitButtonLabel: String
    ): Result {
        // All fields are set before waiting begins, so observers see the new prompt while the
        // caller is suspended.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _type.value = type
            _title.value = title
            _message.value = message
            _initValue.value = initValue
            _placeholder.value = placeholder
            _submitButtonLabel.value = submitButtonLabel
        }

        return waitResult()
    }
}
