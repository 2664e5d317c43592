/*
 * Shows the map picker panel while the provider state reports it as presented, and sends dismiss
 * or submit back through the state's result flow as Cancel or Submit.
 */
package com.melrorio.android.iotconsole.components.ubi_map_picker_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope

import kotlinx.coroutines.launch

@Composable
fun UbiMapPickerProviderModifier(providerState: UbiMapPickerProviderState) {
	val coroutineScope = rememberCoroutineScope()
	// Treated as hidden until the flow first emits.
	val isPresented by providerState.isPresented.collectAsState(initial = false)
	val channel by providerState.channel.collectAsState()
	val title by providerState.title.collectAsState()
	if (isPresented) {
		// Each emit runs in the remembered scope because these callbacks cannot suspend.
		UbiMapPickerProviderPanel(
			onClickDismiss = { coroutineScope.launch { providerState.result.emit(value = UbiMapPickerProviderState.Result.Cancel) } },
			title = title,
			channel = channel,
			onSubmit = { coroutineScope.launch { providerState.result.emit(value = UbiMapPickerProviderState.Result.Submit(it)) } }
		)
	}
}
