/*
 * Holds the state of an account-picking panel and lets a coroutine open it and suspend until an
 * outcome arrives. open sets the title and shows the panel on the main dispatcher, then waits on
 * the shared result flow. The first value emitted into result ends the wait and hides the panel.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile

class UbiCachedAccountProviderState {
  sealed class Result {
    data object Cancel : Result()

    data class Submit(
      val result: UbiCachedAccountProviderPanelOption,
    ) : Result()

    data object RequestAdd : Result()
  }
  private val _isPresented = MutableStateFlow(false)
  var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()
  private val _title = MutableStateFlow(String())
  val title = _title.asStateFlow()
  
  /**
   * It has no replay, so a value emitted while no one is waiting is dropped.
   */
  val result = MutableSharedFlow<Result>()
  
  private suspend fun waitResult(): Result {
    var resultWait: Result = Result.Cancel
    // Takes the first emitted result, hiding the panel once it arrives
    result.takeWhile {
      _isPresented.value = false
      resultWait = it
      // Returning false stops the flow after its first item, so collect returns with that item
      // stored.
      false
    }.collect {}
    return resultWait
  }
  init {
    _isPresented.value = false
    _title.value = String()
  }
  suspend fun open(title: String): Result {
    // Only the state updates run on the main dispatcher; the wait runs in the caller's context.
    withContext(Dispatchers.Main) {
      _isPresented.value = true
      _title.value = title
    }
    return waitResult()
  }
}
