/*
 * Suspends a caller until a result is emitted for a provider, tracking whether that provider is
 * shown. open sets the presented flag on the main dispatcher, then waits on the shared result flow
 * until the first Submit or Cancel arrives.
 */
package com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiWechatBindingProviderState {
    sealed class Result {
        data class Submit(
            val result: Bitmap
        ) : Result()

        data object Cancel : Result()
    }

    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    init {
        _isPresented.value = false
    }

    /**
     * Created with no replay, so a result emitted before open starts collecting is not seen by
     * that wait.
     */
    val result = MutableSharedFlow<Result>()

    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        // Only the first emitted result is taken; it also dismisses the provider.
        result.takeWhile {
            _isPresented.value = false
            resultWait = it
            // Returning false ends the collection after this first element.
            return@takeWhile false
        }.collect { }

        return resultWait
    }

    suspend fun open(): Result {
        withContext(Dispatchers.Main) {
            _isPresented.value = true
        }
        return waitResult()
    }
}
