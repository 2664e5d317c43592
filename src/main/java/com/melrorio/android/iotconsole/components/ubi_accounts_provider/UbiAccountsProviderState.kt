/*
 * Lets suspending code ask the UI for an account: open shows the provider with a title and
 * suspends until a Submit or Cancel is emitted on result, then hides the provider and returns that
 * choice. isPresented and title are exposed as flows, and open sets both on the main thread before
 * waiting.
 */
package com.melrorio.android.iotconsole.components.ubi_accounts_provider

import com.melrorio.android.iotconsole.entities.account.UbiAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiAccountsProviderState {

    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()
    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()

    sealed class Result {
        data class Submit(val ubiAccount: UbiAccount) : Result()
        data object Cancel : Result()
    }

    val result = MutableSharedFlow<Result>()

    // Waits for the first emitted result, hides the provider and returns it.
    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        // Returning false ends collection at the first value, after it is stored and the provider
        // is hidden; result has no replay, so a value emitted before this collector starts is not
        // seen.
        result.takeWhile {
            _isPresented.value = false
            resultWait = it
            false
        }.collect { }

        return resultWait
    }

    suspend fun open(title: String): Result {
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _title.value = title
        }

        return waitResult()
    }
}
