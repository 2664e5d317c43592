/*
 * Holds the presented flag and title the panel composable reads, and lets a caller suspend in open
 * until a Result is emitted on result; the flag and title change on the main dispatcher.
 */
package com.melrorio.android.iotconsole.components.ubi_pull_provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiPullProviderState {
    // 是否展開內容
    private val _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()

    // 顯示頁面無須顯示標題可改空字串
    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()

    // 回傳結果
    val result = MutableSharedFlow<Result>()

    init {
        _isPresented.value = false
        _title.value = ""
    }

    /**
     * 開啟視窗
     */
    suspend fun open(title: String): Result {
        // 如果目前已經開啟，先關閉再等待 300 毫秒
        if (_isPresented.value) {
            withContext(Dispatchers.Main) {
                _isPresented.value = false
            }
            // Re-opening holds the flag at false for 300 ms, so collectors of the conflated state
            // see the panel hide before the new title shows.
            delay(300)
        }

        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _title.value = title
        }

        return waitResult()
    }

    // 等待結果
    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        result
            // 一收到結果，立即關閉視窗
            .takeWhile {
                // Returning false ends collection at the first emitted value, after the panel is
                // hidden and the value stored for return.
                _isPresented.value = false
                resultWait = it
                false
            }
            .collect { }
        return resultWait
    }

    sealed class Result {
        // 取消
        data object Cancel : Result()
    }

}
