/*
 * Runs a modal picker as one suspending call. open publishes the starting data and raises the
 * presented flag for the UI to watch. It then suspends until something emits a Result on the
 * shared result flow. The first emission lowers the flag and is returned, so each open call gives
 * back at most one Result.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import com.melrorio.android.iotconsole.entities.local.UbiActionCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiChannelActionProviderState {

    private val _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()

    private val _initData = MutableStateFlow(UbiChannelActionProviderData("", UbiActionCommand.fromString(null)))
    val initData: StateFlow<UbiChannelActionProviderData> = _initData.asStateFlow()

    init
    {
        _isPresented.value = false
        _initData.value = UbiChannelActionProviderData("", UbiActionCommand.fromString(null))
    }

    /**
     * Cancel carries no data, while Submit wraps the edited UbiChannelActionProviderData.
     */
    sealed class Result {
        data object Cancel: Result()
        data class Submit(val result: UbiChannelActionProviderData) : Result()
    }

    /**
     * This flow has no replay buffer, so a Result emitted while no open call is collecting reaches
     * no later caller.
     */
    val result = MutableSharedFlow<Result>()

    // Waits for the first emitted result, then dismisses the sheet
    private suspend fun waitResult(): Result {

        // This is only a placeholder. The return below is reached only after takeWhile has seen an
        // emission, which replaces it.
        var resultWait: Result = Result.Cancel

        // The predicate runs once per emission. Returning false on the first one ends the collect,
        // so these side effects happen for that single Result only.
        result.takeWhile {
            _isPresented.value = false
            resultWait = it
            false
        }.collect { }

        return resultWait
    }

    suspend fun open(initData: UbiChannelActionProviderData) : Result
    {
        // Both values are set on the main dispatcher. waitResult then runs back in the caller's
        // context.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _initData.value  = initData
        }

        return waitResult()
    }


}
