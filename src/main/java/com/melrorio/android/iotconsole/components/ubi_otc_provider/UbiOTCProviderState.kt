/*
 * Holds the state of a prompt dialog that a UI observes through read-only flows, and lets a
 * coroutine suspend until that UI sends back an answer. open sets the visible flag and texts on
 * the main dispatcher, then waits for the next value on result, hides the dialog and returns that
 * value.
 */
package com.melrorio.android.iotconsole.components.ubi_otc_provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile

class UbiOTCProviderState {

    sealed class Result {
        data object Cancel : Result()
        data class Submit(val result: String) : Result()
    }

    //false:未显示, true:展示中
    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()

    private val _message = MutableStateFlow("")
    val message = _message.asStateFlow()

    private val _placeholder = MutableStateFlow("")
    val placeholder = _placeholder.asStateFlow()

    /**
     * The UI emits Submit or Cancel here; every open call then waiting receives the same value.
     */
    val result = MutableSharedFlow<Result>()

    private suspend fun waitResult(): Result {
        var resultWait : Result = Result.Cancel
        // Returning false on the first element ends collection after exactly one value, storing it
        // and hiding the dialog.
        result.takeWhile {
            //隐藏
            _isPresented.value = false
            resultWait = it
            false
        }
            .collect { }
        return resultWait
    }

    suspend fun open(title: String, message: String = "", placeholder: String = ""): Result {
        withContext(Dispatchers.Main){
            //显示
            _isPresented.value = true
            _title.value = title
            _message.value = message
            _placeholder.value = placeholder
        }
        return waitResult()
    }

    init {
        _isPresented.value = false
        _title.value = ""
        _message.value = ""
        _placeholder.value = ""
    }

}
