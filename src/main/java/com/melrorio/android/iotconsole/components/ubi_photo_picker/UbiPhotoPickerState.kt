/*
 * Suspends a caller until a photo picker reports an outcome. open sets the presented flag on the
 * main thread, then collects the shared flow until its first Result arrives, clears the flag and
 * returns that Result. The flow keeps no replay, so a Result emitted while open is not collecting
 * is dropped.
 */
package com.melrorio.android.iotconsole.components.ubi_photo_picker

import android.net.Uri
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiPhotoPickerState {
    val result = MutableSharedFlow<Result>(0)

    private val _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()

    init {
        _isPresented.value = false
    }

    suspend fun open(): Result {
        withContext(Dispatchers.Main) {
            _isPresented.value = true
        }
        return waitResult()
    }

    private suspend fun waitResult(): Result {
        // Stays Cancel only if collection ends before any Result is emitted.
        var result: Result = Result.Cancel
        // Takes only the first emitted result, then stops collecting.
        this.result.takeWhile {
            // The flag is cleared from the coroutine that called open, not necessarily on the main
            // thread.
            _isPresented.value = false
            result = it
            return@takeWhile false
        }.collect {}
        return result
    }

    sealed class Result {
        data class Submit(
            val imageUri: Uri,
        ) : Result()

        data class Error(
            val ubiError: UbiError,
        ) : Result()

        data object Cancel : Result()
    }
}
