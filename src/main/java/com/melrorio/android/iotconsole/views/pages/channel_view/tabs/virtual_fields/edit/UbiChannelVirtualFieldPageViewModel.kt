/*
 * Loads one channel and, when a field id is given, one of its virtual fields, and exposes them to
 * Compose as read-only state. Construction starts a background load, and reload starts another
 * one. Each successful load replaces channel and virtualField in the shared state and keeps the
 * expected ids. Failures go to the app's error dialog instead of into the state.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.get
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UbiChannelVirtualFieldPageViewModel(
    context: Context,
    expectChannelId: String?,
    expectVirtualFieldId: String?,
) : ViewModel() {

    /**
     * Starts with the constructor's ids and no loaded data, so channel and virtualField read as
     * null until a load succeeds.
     */
    private val _uiState = MutableStateFlow(
        UbiChannelVirtualFieldPageViewState(
            expectChannelId = expectChannelId,
            expectVirtualFieldId = expectVirtualFieldId,
            channel = null,
            virtualField = null,
        )
    )
    private val uiStateFlog: StateFlow<UbiChannelVirtualFieldPageViewState> = _uiState.asStateFlow()

    init {
        loadData(context)
    }

    /**
     * Must be called from a composition; the returned State recomposes its readers whenever
     * loadDataSync publishes a new copy.
     */
    @Composable
    fun uiState(): State<UbiChannelVirtualFieldPageViewState> {
        return uiStateFlog.collectAsState()
    }

    private fun loadData(
        context: Context,
    ) {
        // Runs on the IO dispatcher inside viewModelScope, so a running load is cancelled when the
        // view model is cleared.
        viewModelScope.async(Dispatchers.IO) {
            loadDataSync(context = context)
        }
    }

    suspend fun loadDataSync(context: Context) {
        if (_uiState.value.expectChannelId != null) {
            try {
                val channel =
                    UbiChannel.get(context = context, channelId = _uiState.value.expectChannelId!!)
                // With no field id, or an id matching no key, an empty field is used; first throws
                // on no match and the inner catch supplies the empty field.
                val vf = if (_uiState.value.expectVirtualFieldId == null) {
                    UbiChannelField.empty()
                } else {
                    try {
                        channel.virtualFields.first { it.key == _uiState.value.expectVirtualFieldId }
                    } catch (ex: Exception) {
                        UbiChannelField.empty()
                    }
                }
                // Copying keeps the expected ids unchanged.
                _uiState.value = _uiState.value.copy(
                    channel = channel,
                    virtualField = vf,
                )
            } catch (ex: Exception) {
                // A failed channel fetch leaves the state as it was and only shows the error.
                UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
            }
        } else {
            UbiApp.singleton.dialogEventDispatcher.showError(
                context,
                Exception("No expected channel id.")
            )
        }
    }

    /**
     * Starts a new background load with the same ids; any load still running is not cancelled.
     */
    fun reload(context: Context) {
        loadData(context = context)
    }


}
