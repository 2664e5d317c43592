/*
 * Holds the pending page's UI state in a private MutableStateFlow and exposes it only as a
 * read-only StateFlow, which composables read through uiState() as Compose State.
 */
package com.melrorio.android.iotconsole.views.pages.pending

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PendingUiViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(PendingUiState(""))
    private val uiStateFlow: StateFlow<PendingUiState> = _uiState.asStateFlow()

    @Composable
    fun uiState(): State<PendingUiState> {
        // collectAsState needs a running composition and triggers recomposition of the caller
        // whenever the flow emits a new PendingUiState.
        return uiStateFlow.collectAsState()
    }
}
