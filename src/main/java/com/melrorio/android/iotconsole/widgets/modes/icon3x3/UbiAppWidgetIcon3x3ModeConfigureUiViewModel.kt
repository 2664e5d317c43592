/*
 * View model for this mode's configure screen. It extends the shared configure view model and
 * keeps its own state in a flow that composables read as Compose state.
 */
package com.melrorio.android.iotconsole.widgets.modes.icon3x3

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState

import com.melrorio.android.iotconsole.services.UbiInjectService
import com.melrorio.android.iotconsole.widgets.UbiAppWidgetConfigureUiViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The application Context must be registered under this name-and-class key before construction, or
 * the cast fails.
 */
class UbiAppWidgetIcon3x3ModeConfigureUiViewModel(): UbiAppWidgetConfigureUiViewModel(
	UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context
) {

	private val _uiState = MutableStateFlow(UbiAppWidgetIcon3x3ModeConfigureUiState())
	/**
	 * Kept private and read-only, so only _uiState can change the value.
	 */
	private val uiState: StateFlow<UbiAppWidgetIcon3x3ModeConfigureUiState> = _uiState.asStateFlow()

	/**
	 * Must be called during composition; callers recompose each time the flow emits a new state.
	 */
	@Composable
	fun uiState(): State<UbiAppWidgetIcon3x3ModeConfigureUiState> = uiState.collectAsState()
}
