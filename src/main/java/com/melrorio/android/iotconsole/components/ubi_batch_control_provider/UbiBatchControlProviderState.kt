/*
 * Holds the observable state of a batch-control panel and suspends a caller until the panel
 * reports an outcome. open publishes the title, channel and initial commands, marks the panel
 * shown, then waits on result; the first Result emitted there hides the panel and is returned to
 * the caller.
 */
package com.melrorio.android.iotconsole.components.ubi_batch_control_provider

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.empty
import com.melrorio.android.iotconsole.entities.local.UbiTaskCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile

class UbiBatchControlProviderState {

    /**
     * is shown
     */
    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    /**
     * title
     */
    private val _title: MutableStateFlow<String> = MutableStateFlow("")
    val title = _title.asStateFlow()

    /**
     * channel
     */
    private val _channel: MutableStateFlow<UbiChannel> = MutableStateFlow(UbiChannel.empty)
    val channel = _channel.asStateFlow()

    /**
     * init channel commands
     */
    private val _initCommands = MutableStateFlow<List<UbiTaskCommand>>(emptyList())
    val initCommands = _initCommands.asStateFlow()

    /**
     * With no replay buffer, a Result emitted while no one is collecting is not delivered, so only
     * emissions made after waitResult starts collecting can end the wait.
     */
    val result = MutableSharedFlow<UbiBatchControlProviderState.Result>()

    init {
        _isPresented.value = false
        _title.value = ""
        _channel.value = UbiChannel.empty
        _initCommands.value = emptyList()
    }

    private suspend fun waitResult(): UbiBatchControlProviderState.Result {
        // Cancel is only a starting value; the first emitted Result overwrites it.
        var resultWait: UbiBatchControlProviderState.Result = UbiBatchControlProviderState.Result.Cancel
        // Take the first emitted result, hide the panel and stop collecting
        result.takeWhile {
            _isPresented.value = false
            resultWait = it
            // Returning false ends collection right after the first element.
            false
        }.collect { }

        return resultWait
    }

    suspend fun open(title: String, channel: UbiChannel, initCommands: List<UbiTaskCommand>): UbiBatchControlProviderState.Result {
        // The state writes switch to the main dispatcher; the wait afterwards runs in the caller's
        // own context.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _title.value = title
            _channel.value = channel
            _initCommands.value = initCommands
        }

        return waitResult()
    }

    sealed class Result {
        data object Cancel : Result()
        data class Submit(val commands: List<UbiTaskCommand>) : Result()
    }

}
