/*
 * Shows a prompt panel driven by the flows of a UbiPromptProviderState and reports the outcome
 * back through its result flow. Each field is collected as Compose state; the panel appears only
 * while isPresented is true, and dismiss or submit emits Cancel or Submit(text) from a coroutine
 * tied to this composition.
 */
package com.melrorio.android.iotconsole.components.ubi_prompt_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import kotlinx.coroutines.launch

/**
 * 弹窗提供器
 * @param providerState 提供器的状态
 */
@Composable
fun UbiPromptProvider(providerState: UbiPromptProviderState) {
    // result.emit suspends, so the callbacks launch it in this scope, which is cancelled when the
    // provider leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val isPresented by providerState.isPresented.collectAsState(initial = false)
    val type by providerState.type.collectAsState()
    val title by providerState.title.collectAsState()
    val message by providerState.message.collectAsState()
    val initValue by providerState.initValue.collectAsState()
    val placeholder by providerState.placeholder.collectAsState()
    val submitButtonLabel by providerState.submitButtonLabel.collectAsState()
    if (isPresented) {
        // Remembered only while presented; it starts true and nothing here clears it.
        var _isPresented by remember { mutableStateOf(true) }
        if (_isPresented) {
            UbiPromptProviderPanel(
                onClickDismiss = { coroutineScope.launch { providerState.result.emit( UbiPromptProviderState.Result.Cancel) } },
                type = type,
                title = title,
                message = message,
                initValue = initValue,
                placeholder = placeholder,
                submitButtonLabel = submitButtonLabel,
                onSubmit = { text -> coroutineScope.launch { providerState.result.emit(
                    UbiPromptProviderState.Result.Submit(text)) } },
            )
        }
    }
}
