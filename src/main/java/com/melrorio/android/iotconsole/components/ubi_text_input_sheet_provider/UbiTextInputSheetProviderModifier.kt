/*
 * Shows a text-input dialog driven by a UbiTextInputSheetProviderState: its flows are collected as
 * Compose state, and while isPresented is true a Dialog hosts UbiTextInputSheetProviderPanel with
 * those values. User actions go back as Cancel or Submit results emitted into the state's result
 * flow.
 */
package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiTextInputSheetProviderModifier(providerState: UbiTextInputSheetProviderState){
    // The scope is bound to this composition, so result emissions launched from the click
    // callbacks are cancelled if the composable leaves.
    val scope = rememberCoroutineScope()
    // isPresented is given an explicit initial value of false, so the dialog stays hidden until
    // the flow first emits true.
    val isPresented by providerState.isPresented.collectAsState(initial = false)

    val title by providerState.title.collectAsState()
    val initValue by providerState.initValue.collectAsState()
    val keyboardOption by providerState.keyboardType.collectAsState()
    val placeholder by providerState.placeholder.collectAsState()
    val message by providerState.message.collectAsState()
    val suffixIcon by providerState.suffixIcon.collectAsState()
    val prefixIcon by providerState.prefixIcon.collectAsState()
    if(isPresented) {
        val showDialog by remember {
            mutableStateOf(true)
        }
        if(showDialog){
            Dialog(
                onDismissRequest = {
                }
            ) {
                UbiTextInputSheetProviderPanel(
                    onClickDismiss = {
                        scope.launch {
                            // Emitting can suspend, so each callback launches a coroutine rather
                            // than emitting from the click handler itself.
                            providerState.result.emit(UbiTextInputSheetProviderState.Result.Cancel)
                        }
                    },
                    title = title,
                    initValue = initValue,
                    keyboardType = keyboardOption,
                    suffixIcon = suffixIcon,
                    prefixIcon = prefixIcon,
                    placeholder = placeholder,
                    message = message,
                    onSubmit = {
                        scope.launch {
                            providerState.result.emit(UbiTextInputSheetProviderState.Result.Submit(it))
                        }
                    }
                )
            }
        }
    }

}
