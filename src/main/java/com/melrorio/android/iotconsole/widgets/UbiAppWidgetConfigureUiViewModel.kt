/*
 * Holds observable Compose state for a loading flag, an error message, a channel list, an auth
 * token and an expected channel id, and fills it once at construction. loadData reads the token
 * and fetches channels on an IO coroutine, and every state write is posted to the Main dispatcher.
 * A missing token or a failed fetch ends as an error message instead of data.
 */
package com.melrorio.android.iotconsole.widgets

import android.content.Context

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.all
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

open class UbiAppWidgetConfigureUiViewModel(context: Context) : ViewModel() {

    /**
     * Each public property below wraps a mutableStateOf holder, so Compose readers recompose
     * whenever it is set.
     */
    private val loadingState = mutableStateOf(false)
    var loading: Boolean
        get(): Boolean {
            return loadingState.value
        }
        set(value) {
            loadingState.value = value
        }

    private val errorMessageState = mutableStateOf<String?>(null)
    var errorMessage: String?
        get(): String? {
            return errorMessageState.value
        }
        set(value) {
            errorMessageState.value = value
        }

    private val channelsState = mutableStateOf<List<UbiChannel>>(emptyList())
    var channels: List<UbiChannel>
        get() = channelsState.value
        internal set(value) {
            channelsState.value = value
        }

    private val tokenState = mutableStateOf<String?>(null)
    var token: String?
        get(): String? {
            return tokenState.value
        }
        set(value) {
            tokenState.value = value
        }

    private val expectChannelIdState = mutableStateOf<String?>(null)
    var expectChannelId: String?
        get(): String? {
            return expectChannelIdState.value
        }
        private set(value) {
            expectChannelIdState.value = value
        }

    init {
        // runBlocking waits only for loadData to launch its coroutine and return the Job, not for
        // the data itself; results arrive later through Main-thread updates.
        runBlocking {
            this@UbiAppWidgetConfigureUiViewModel.loadData(context)
        }
    }

    fun showError(context: Context, error: Exception) {
        // UbiError builds its own text from the context; other exceptions fall back to their
        // localized message, or a fixed text when that is null.
        errorMessage = if (error is UbiError) {
            error.message(context)
        } else {
            error.localizedMessage ?: "Unknown error"
        }
    }

    fun hideError() {
        errorMessage = null
    }

    fun updateExpectChannelId(channelId: String?) {
        expectChannelId = channelId
    }

    open suspend fun loadData(context: Context): Job {
        return viewModelScope.launch(Dispatchers.IO) {

            viewModelScope.launch(Dispatchers.Main) {
                this@UbiAppWidgetConfigureUiViewModel.loading = true
            }

            try {
                // Without a token, the channel fetch is skipped and the thrown error reaches
                // showError through the catch below.
                val token = UbiAuthService.shared().token
                    ?: throw UbiError.WidgetRequireAuthenticationAndTargetChannel
                viewModelScope.launch(Dispatchers.Main) {
                    this@UbiAppWidgetConfigureUiViewModel.token = token
                }
                val channels = UbiChannel.all(context)
                viewModelScope.launch(Dispatchers.Main) {
                    this@UbiAppWidgetConfigureUiViewModel.channels = channels
                }
            } catch (exception: Exception) {
                viewModelScope.launch(Dispatchers.Main) {
                    showError(context, exception)
                }
            } finally {
                // Runs after both success and failure, so the loading flag ends false either way.
                viewModelScope.launch(Dispatchers.Main) {
                    this@UbiAppWidgetConfigureUiViewModel.loading = false
                }
            }
        }
    }
}
