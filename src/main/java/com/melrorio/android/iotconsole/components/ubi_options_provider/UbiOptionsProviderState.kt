/*
 * Holds an options panel's visibility, title and choices as read-only state flows, and turns one
 * open-and-wait exchange into a suspending call. open sets the three flows on the main dispatcher,
 * then subscribes to result. The first Result emitted there clears the presented flag and is
 * returned to the caller.
 */
package com.melrorio.android.iotconsole.components.ubi_options_provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile

class UbiOptionsProviderState {
    sealed class Result {
        data class Submit(val result: UbiOptionsProviderPanelOption) : Result()
        data object Cancel : Result()
    }
    
    private val _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()
    private val _options = MutableStateFlow<List<UbiOptionsProviderPanelOption>>(emptyList())
    var options = _options.asStateFlow()
    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()
    
    init {
        _isPresented.value = false
        _title.value = ""
        _options.value = emptyList()
    }
    
    /**
     * There is no replay buffer, so a Result emitted before open starts collecting is dropped, and
     * open keeps waiting.
     */
    val result = MutableSharedFlow<Result>()
    
    private suspend fun waitResult() : Result {
        var resultWait: Result = Result.Cancel
        // Takes the first emitted result, hides the panel and stops collecting
        result
            .takeWhile {
                val newState = false
                _isPresented.value = newState
                resultWait = it
                false
            }
            .collect { }
        // This holds the first emitted Result, since collection only ends once takeWhile has seen
        // one.
        return resultWait
    }
    
    suspend fun open(title: String, options: List<UbiOptionsProviderPanelOption>) : Result {
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _title.value = title
            _options.value = options
        }
        return waitResult()
    }
}
