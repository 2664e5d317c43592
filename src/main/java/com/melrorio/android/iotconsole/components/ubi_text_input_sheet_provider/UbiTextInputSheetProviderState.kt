/*
 * Holds the settings of a text input sheet as read-only state flows and lets a caller suspend
 * until the sheet reports an outcome. open writes every setting, sets isPresented to true, then
 * waits on result. The first Submit or Cancel emitted into result sets isPresented back to false
 * and is returned to open's caller.
 */
package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiTextInputSheetProviderState {
    private val _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()

    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()

    private val _message = MutableStateFlow("")
    val message = _message.asStateFlow()

    private val _initValue = MutableStateFlow("")
    val initValue = _initValue.asStateFlow()

    private val _keyboardType = MutableStateFlow(KeyboardType.Text)
    val keyboardType = _keyboardType.asStateFlow()

    private val _prefixIcon = MutableStateFlow<@Composable () -> Unit> { }
    val prefixIcon = _prefixIcon.asStateFlow()

    private val _suffixIcon = MutableStateFlow<@Composable () -> Unit> { }
    val suffixIcon = _suffixIcon.asStateFlow()

    private val _hideSuffixWhenEditing = MutableStateFlow(false)
    val hideSuffixWhenEditing = _hideSuffixWhenEditing.asStateFlow()

    private val _placeholder = MutableStateFlow("")
    val placeholder = _placeholder.asStateFlow()

    /**
     * Submit carries the text being returned; Cancel carries nothing.
     */
    sealed class Result {
        data class Submit(val result: String) : Result()
        data object Cancel : Result()
    }

    /**
     * With no replay, a value emitted while no collector is active is dropped, so only emissions
     * made after waitResult starts collecting end the wait.
     */
    val result = MutableSharedFlow<Result>()

    /**
     * Each flow is already created with these values.
     */
    init {
        _isPresented.value = false
        _title.value = ""
        _message.value = ""
        _initValue.value = ""
        _keyboardType.value = KeyboardType.Text
        _prefixIcon.value = { }
        _suffixIcon.value = { }
        _hideSuffixWhenEditing.value = false
        _placeholder.value = ""
    }

    /**
     * Suspends until the next value is emitted into result, because a SharedFlow never completes
     * on its own.
     */
    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        // The first emitted result hides the sheet and ends the collection.
        result
            .takeWhile {
                // The predicate runs once for the first value, and returning false stops the
                // collection, so later emissions are ignored.
                _isPresented.value = false
                resultWait = it
                false
            }
            .collect()

        return resultWait
    }

    suspend fun open(
        title: String,
        message: String,
        initValue: String,
        keyboardType: KeyboardType = KeyboardType.Text,
        prefixIcon: @Composable () -> Unit = { },
        suffixIcon: @Composable () -> Unit = { },
        hideSuffixWhenEditing: Boolean = false,
        placeholder: String = ""
    ): Result {
        // The settings are written on the main dispatcher. The wait that follows runs back on the
        // caller's context.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _title.value = title
            _message.value = message
            _initValue.value = initValue
            _keyboardType.value = keyboardType
            _prefixIcon.value = prefixIcon
            _suffixIcon.value = suffixIcon
            _hideSuffixWhenEditing.value = hideSuffixWhenEditing
            _placeholder.value = placeholder
        }

        return waitResult()
    }
}
