/*
 * Shows the batch-control panel in a dialog while providerState reports it as presented, passing
 * in the state's title, channel and initial commands collected as Compose state. The user's choice
 * goes back by emitting Cancel or Submit on providerState.result from a coroutine tied to this
 * composition. Outside-tap and back dismissals are ignored, so a result only comes from the
 * panel's callbacks. Hiding the dialog is left to whatever updates isPresented.
 */
package com.melrorio.android.iotconsole.components.ubi_batch_control_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

/**
 * 批量控制弹窗，根据 providerState 展示面板并回传结果
 * */
@Composable
internal fun UbiBatchControlProviderModifier(
    providerState: UbiBatchControlProviderState
) {
    // 协程
    val coroutineScope = rememberCoroutineScope()
    // 是否展示弹窗
    val isPresented by providerState.isPresented.collectAsState(false)
    // 标题
    val title by providerState.title.collectAsState()
    // 通道
    val channel by providerState.channel.collectAsState()
    // 参数集合
    val initCommands by providerState.initCommands.collectAsState()
    // 是否弹窗
    if (isPresented) {
        // 使用弹窗，用于沉浸内容
        Dialog(
            onDismissRequest = {
                // 不响应外部关闭请求
            }
        ) {
            // 内容区域
            UbiBatchControlProviderPanel(
                onClickDismiss = {
                    coroutineScope.launch {
                        // The click callback is not a coroutine, so the emit runs inside launch;
                        // Cancel carries no commands.
                        providerState.result.emit(UbiBatchControlProviderState.Result.Cancel)
                    }
                },
                title = title,
                channel = channel,
                initCommands = initCommands,
                onSubmit = { commands ->
                    coroutineScope.launch {
                        // The commands from the panel are passed unchanged as the Submit payload.
                        providerState.result.emit(UbiBatchControlProviderState.Result.Submit(commands))
                    }
                }
            )
        }
    }
}
