/*
 * Holds the state behind a view-options prompt for one channel and lets a caller suspend until the
 * prompt is answered. Presentation flag, title and channel are exposed read-only as state flows
 * for observers. open writes them on the main dispatcher, then waitResult collects the shared
 * result flow and returns its first emission. Cancel is the answer when nothing is submitted.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider

import com.melrorio.android.iotconsole.entities.channel.UbiChannelVPref
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.empty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile

class UbiChannelViewOptionsProviderState {
    /**
     * Submit carries the field properties to apply; Cancel carries nothing and is also
     * waitResult's starting value.
     */
    sealed class Result {
        data class Submit(val fieldProperties: List<UbiChannelVPref.Companion.FieldProperties>) : Result()
        data object Cancel : Result()
    }

    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()

    private val _channel = MutableStateFlow(UbiChannel.empty)
    val channel: StateFlow<UbiChannel> = _channel.asStateFlow()

    /**
     * With no replay, a result emitted while no collector is active is dropped. Answers must
     * therefore be emitted after open has started waiting.
     */
    val result = MutableSharedFlow<Result>()

    init {
        _isPresented.value = false
        _title.value = ""
        _channel.value = UbiChannel.empty
    }

    private suspend fun waitResult(): Result {
        // Starts as Cancel so the return value is defined even if the flow ends without an
        // element.
        var resultWait: Result = Result.Cancel
        result
            .takeWhile { r ->
                _isPresented.value = false
                resultWait = r

                // Stop collecting after the first emitted result
                false
            }
            .collect {

            }

        return resultWait
    }

    /**
     * The three writes run on Main; after them, waiting continues in the caller's context until
     * the first result.
     */
    suspend fun open(title: String, channel: UbiChannel): Result {
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _title.value = title
            _channel.value = channel
        }

        return waitResult()
    }
}
