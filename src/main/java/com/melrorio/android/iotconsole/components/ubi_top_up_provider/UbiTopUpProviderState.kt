/*
 * Lets a caller suspend until an outcome is reported for a top-up screen. open publishes the
 * activity and sets isPresented to true, then waits for the first value emitted on result. Code
 * that watches isPresented and activity ends the wait by emitting Cancel or Submit, which also
 * sets the presented flag back to false.
 */
package com.melrorio.android.iotconsole.components.ubi_top_up_provider

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiTopUpProviderState {
    sealed class Result {
        data object Cancel: Result()
        data class Submit(
            val status: String,
            val result: String
        ): Result()
    }

    private val _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()

    private val _activity = MutableStateFlow<Activity?>(null)
    var activity = _activity.asStateFlow()

    init {
        _isPresented.value = false
        _activity.value = null
    }

    val result = MutableSharedFlow<Result>()
    /**
     * Collects result until its first element arrives, stores it and stops. The lambda clears
     * isPresented but leaves activity set to the last value.
     */
    private suspend fun waitResult(): Result {
        // Returned only if collection ends without receiving any element.
        var resultWait: Result = Result.Cancel
        // Stops after the first emitted result, which becomes the return value.
        result
            .takeWhile { r ->
                _isPresented.value = false
                resultWait = r
                false
            }
            .collect { }
        return resultWait
    }

    suspend fun open(activity: Activity): Result {
        // Both state writes run on the main dispatcher. The wait that follows runs in the caller's
        // own context.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _activity.value = activity
        }
        return waitResult()
    }
}
