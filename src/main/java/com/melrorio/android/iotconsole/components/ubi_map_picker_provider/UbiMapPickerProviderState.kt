/*
 * Keeps a map picker's visibility, title and channel as observable state and lets a caller suspend
 * until the picker reports an outcome. A caller runs open, which fills in the title and channel
 * and marks the picker presented, then waits on the shared result flow until a Result is emitted,
 * which open returns.
 */
package com.melrorio.android.iotconsole.components.ubi_map_picker_provider

import com.melrorio.android.iotconsole.entities.base.LatLng
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.empty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile

class UbiMapPickerProviderState {

    sealed class Result {
        data object Cancel : Result()
        data class Submit(val result: LatLng) : Result()
    }

    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    private val _channel = MutableStateFlow(UbiChannel.empty)
    var channel: StateFlow<UbiChannel> = _channel.asStateFlow()

    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()
    val result = MutableSharedFlow<Result>()

    init {
        _isPresented.value = false
        _title.value = ""
        _channel.value = UbiChannel.empty
    }

    /**
     * The predicate returns false on the first element, so collection stops after one emission and
     * the Cancel default is replaced before it is returned.
     */
    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        // Only the first emitted result is taken; it also dismisses the picker.
        result.takeWhile {
            _isPresented.value = false
            resultWait = it
            return@takeWhile false
        }.collect {}
        return resultWait
    }

    suspend fun open(title: String, channel: UbiChannel): Result {
        // The state is updated on Dispatchers.Main. Waiting starts only after these assignments
        // finish, back on the caller's context.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _title.value = title
            _channel.value = channel
        }
        return this.waitResult()
    }

}
