/*
 * Holds the picker's visibility flag and a shared result flow. open() shows the picker, then
 * suspends until the first result arrives on the flow. It then hides the picker and returns that
 * result. Other code, such as the camera result handler, emits into result.
 */
package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

import android.graphics.Bitmap

import com.melrorio.android.iotconsole.services.error.UbiError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiImageOrPhotoPickerState {

    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()
    init {
        _isPresented.value = false
    }

    /**
     * No replay or buffer is set, so a value emitted while open() is not collecting is dropped.
     */
    val result = MutableSharedFlow<Result>()

    private suspend fun waitResult(): UbiImageOrPhotoPickerState.Result {
        var resultWait: UbiImageOrPhotoPickerState.Result = UbiImageOrPhotoPickerState.Result.Cancel
        // Takes only the first emitted result, hides the picker and stops collecting.
        result.takeWhile {
            _isPresented.value = false
            resultWait = it
            false
        }.collect { }
        return resultWait
    }

    suspend fun open(): UbiImageOrPhotoPickerState.Result {
        // The flag is set on the main thread, while waitResult then collects in the caller's
        // context.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
        }
        return waitResult()
    }

    sealed class Result {
        data class Submit(val bitmap: Bitmap): Result()
        data object Cancel: Result()
        data class Error(val ubiError: UbiError): Result()
    }
}
