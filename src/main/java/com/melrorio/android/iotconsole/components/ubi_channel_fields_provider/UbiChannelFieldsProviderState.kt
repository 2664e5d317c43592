/*
 * Backs a modal picker of channel fields as observable flows. open publishes a title, the choices
 * and a preselected field, then suspends its caller until a Result arrives on result. waitResult
 * hides the picker and hands that Result back. result keeps no replay, so anything emitted while
 * nothing collects is lost; emit only while open waits.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiChannelFieldsProviderState {

    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()
    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()
    private val _channelFields: MutableStateFlow<List<UbiChannelField>> = MutableStateFlow(mutableListOf())
    val channelFields: StateFlow<List<UbiChannelField>> = _channelFields.asStateFlow()
    private val _initChannelField: MutableStateFlow<UbiChannelField?> = MutableStateFlow(null)
    val initChannelField: StateFlow<UbiChannelField?> = _initChannelField.asStateFlow()

    init {
        _isPresented.value = false
        _title.value = ""
        _channelFields.value = mutableListOf()
        _initChannelField.value = null
    }

    sealed class Result {
        data class Submit(val ubiChannelField: UbiChannelField?) : Result()
        data object Cancel : Result()
    }

    /**
     * Answers from the presenting UI; each open call takes only the first one emitted after its
     * wait begins.
     */
    val result = MutableSharedFlow<Result>()

    // Waits for the first emitted result, hides the provider and returns it; Cancel if the flow ends first.
    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        result.takeWhile {
            _isPresented.value = false
            resultWait = it
            // Returning false ends takeWhile at the first element, which stops collecting this
            // otherwise endless shared flow.
            false
        }.collect { }

        return resultWait
    }

    suspend fun open(
        title: String,
        channelFields: List<UbiChannelField>,
        initChannelField: UbiChannelField?
    ): Result {
        // State is set on the main dispatcher before waiting starts, so observers see the picker
        // presented.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _title.value = title
            _channelFields.value = channelFields
            _initChannelField.value = initChannelField
        }

        return waitResult()
    }
}
