/*
 * Shows the panel, titled from the state, only while the state reports it presented; dismissing
 * emits Cancel on result, which ends a pending open and hides the panel.
 */
package com.melrorio.android.iotconsole.components.ubi_pull_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UbiPullProviderModifier(
    providerState: UbiPullProviderState
) {
    // emit suspends, so it runs in a scope tied to this composition.
    val scope = rememberCoroutineScope()
    val presented by providerState.isPresented.collectAsState(false)
    val title by providerState.title.collectAsState()
    if (presented) {
        UbiPullProviderPanel(
            onClickDismiss = {
                scope.launch {
                    // 通知result 請示以取消
                    providerState.result.emit(UbiPullProviderState.Result.Cancel)
                }
            },
            title = title
        )
    }
}
