/*
 * Holds the presentation state of a web view as read-only flows, and lets a caller open the view
 * and suspend until an outcome arrives. open writes the title, init string and style on the main
 * dispatcher, then waits on the shared result flow. The first value emitted there hides the view
 * and is returned. The shared flow has no replay, so a value emitted before the wait begins is
 * lost.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

class UbiWebViewState {
    private val _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()

    sealed class Result {
        data object Dismiss : Result()
    }

    sealed class Style {
        data object Large : Style()
        data object Medium : Style()
    }

    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()

    private val _initString = MutableStateFlow("")
    val initString = _initString.asStateFlow()

    private val _style = MutableStateFlow<Style>(Style.Large)
    var style = _style.asStateFlow()

    /**
     * With no replay or buffer, emit suspends until the waiting collector receives the value.
     */
    val result =
        MutableSharedFlow<Result>()

    init {
        _isPresented.value = false
        _title.value = ""
        _initString.value = ""
        _style.value = Style.Large
    }

    suspend fun open(title: String, initString: String, style: Style = Style.Large): Result {
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _title.value = title
            _initString.value = initString
            _style.value = style
        }

        val resultWait = waitResult()

        return resultWait
    }

    // Suspends until the first result is emitted, then hides the view and returns that result.
    private suspend fun waitResult(): Result {
        var resultToWait: Result = Result.Dismiss

        // Returning false stops collection at the first value, so each emission ends at most one
        // wait.
        result.takeWhile {
            _isPresented.value = false
            resultToWait = it
            false
        }.collect()

        return resultToWait
    }
}
