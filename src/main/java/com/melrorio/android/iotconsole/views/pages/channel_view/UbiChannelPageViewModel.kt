/*
 * Holds the channel page state and exposes it to Compose as a StateFlow, along with the selected
 * tab. reload starts loadDataSync on an IO coroutine. loadDataSync fetches the channel and
 * replaces only the channel field, so the id given at construction stays fixed.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.get
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail.lastGatewayID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UbiChannelPageViewModel(expectChannelId: String?, initialPage: Page = Page.Detail) : ViewModel() {
    /**
     * channel stays null until the first successful load.
     */
    private val _uiState: MutableStateFlow<UbiChannelPageViewState>
    private val uiStateFlog: StateFlow<UbiChannelPageViewState>

    /**
     * The tab shown on this page; kept while the page stays on the back stack.
     */
    val selectedPage: MutableState<Page> = mutableStateOf(initialPage)

    init {
        _uiState = MutableStateFlow(UbiChannelPageViewState(expectChannelId = expectChannelId, channel = null))
        uiStateFlog = _uiState.asStateFlow()
    }

    @Composable
    fun uiState(): State<UbiChannelPageViewState> {
        // Collecting inside composition makes the caller recompose whenever _uiState is replaced.
        return uiStateFlog.collectAsState()
    }

    private fun loadData(context: Context) {
        // Returns once the coroutine is launched; loadDataSync shows its own errors in a dialog.
        viewModelScope.async(Dispatchers.IO) {
            loadDataSync(context)
        }
    }

    suspend fun loadDataSync(context: Context) {
        val expectChannelId = _uiState.value.expectChannelId
        // Without an id nothing can be fetched, so the error is shown and channel keeps its
        // current value.
        if (expectChannelId == null) {
            UbiApp.singleton.dialogEventDispatcher.showError(
                context, Exception("No expected channel id.")
            )
            return
        }

        try {
            val channel =
                UbiChannel.get(context, expectChannelId)
            // copy keeps expectChannelId and swaps only channel, so collectors see one new state.
            _uiState.value = _uiState.value.copy(channel = channel)
        } catch (ex: Exception) {
            // On failure the state is left as it was, so any earlier channel stays in it.
            UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
        }
    }

    fun reload(context: Context) {
        loadData(context)
    }

    /**
     * The page left the back stack: a gateway opened from a child's parent-gateway link is no
     * longer the page to go back to.
     */
    override fun onCleared() {
        // Clears the link only when it points at this page's channel. The null check stops a null
        // id from matching a null link.
        if (lastGatewayID.value != null && lastGatewayID.value == _uiState.value.expectChannelId) {
            lastGatewayID.value = null
        }
        super.onCleared()
    }
}
