/*
 * Holds observable state for a binding-code prompt and suspends a caller until an answer arrives.
 * open publishes type, title and placeholder and sets the presented flag, then waitResult collects
 * the shared result flow, hides the prompt on the first emitted value and returns it.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiSendBindingCodeProviderState {
    private val _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()

    private val _type = MutableStateFlow<BindingType>(BindingType.Email(""))
    var type = _type.asStateFlow()

    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()

    private val _placeholder = MutableStateFlow("")
    val placeholder = _placeholder.asStateFlow()

    init {
        _isPresented.value = false
        _type.value = BindingType.Email("example@mail.example")
        _title.value = ""
        _placeholder.value = ""
    }

    /**
     * 输入结果,类型Result
     * 当调用 emit 方法时,会触发waitResult方法中定义的takeWhile函数。更具体地说,takeWhile 会对 result 流中的每个元素进行条件检查，这包括由 emit 方法发射的元素。
     * 如果 takeWhile 的条件返回 false,它将停止收集，立即退出。如果返回 true,它将继续收集下一个元素。
     * */
    val result = MutableSharedFlow<Result>()

    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        // Returning false on the first element stops collection after one value; the Cancel
        // default is only kept if collection ends without any element.
        result.takeWhile { result ->
            _isPresented.value = false
            resultWait = result
            false
        }.collect {}
        return resultWait
    }

    sealed class Result {
        data object Cancel : Result()
        data class Submit(val result: String) : Result()
    }

    suspend fun open(type: BindingType, title: String, placeholder: String): Result {
        // waitResult subscribes only after this block, so a Result emitted before then reaches no
        // collector here.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _type.value = type
            _title.value = title
            _placeholder.value = placeholder
        }
        return waitResult()
    }
}
