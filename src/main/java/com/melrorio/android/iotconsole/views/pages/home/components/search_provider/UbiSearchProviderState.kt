/*
 * Drives a search panel through a suspending request. open publishes the presented flag, initial
 * data and reset callback, then suspends until some other code emits a Result on the shared flow.
 * The first emitted Result hides the panel and is returned.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile

class UbiSearchProviderState {

    private val _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()

    private val _initData = MutableStateFlow(UbiSearchProviderPanelDataSheet.empty)
    val initData = _initData.asStateFlow()

    private val _onReset = MutableStateFlow<(UbiSearchProviderPanelDataSheet)->Unit>({})
    val onReset = _onReset.asStateFlow()

    init {
        _isPresented.value = false
        _initData.value = UbiSearchProviderPanelDataSheet.empty
        _onReset.value = {}
    }

    sealed class Result {
        data class Submit(val dataSheet: UbiSearchProviderPanelDataSheet) : Result()
        data object Cancel : Result()
        data class Route(val route: String): Result()
    }

    /**
     * Has no replay buffer, so only values emitted while waitResult is collecting reach open.
     */
    val result = MutableSharedFlow<Result>()

    // Takes the first emitted result and hides the panel; Cancel if none was seen.
    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        // The predicate returns false on the first value, so collection ends after exactly one
        // emission, with state updated as a side effect.
        result.takeWhile {
            _isPresented.value = false
            resultWait = it
            return@takeWhile false
        }.collect {}
        return resultWait
    }

    suspend fun open(
        initData: UbiSearchProviderPanelDataSheet = UbiSearchProviderPanelDataSheet.empty,
        onReset: (UbiSearchProviderPanelDataSheet) -> Unit,
    ): Result {
        // Writes run on the main dispatcher, while waitResult runs on the caller's context.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _initData.value = initData
            _onReset.value = onReset
        }
        return waitResult()
    }
}
