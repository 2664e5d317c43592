/*
 * Wraps the panel's submit action as a plain function object. Each call starts a coroutine in the
 * given scope, which passes the selected rows, the callback and the mode to goAhead.
 */
package com.melrorio.android.iotconsole.components.ubi_channels_provider

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 处理提交点击事件的类。
 *
 * @param scope 协程作用域，用于执行异步操作。
 * @param selected 已选择的通道行列表。
 * @param onSubmit 提交回调函数，传入选定的通道列表。
 * @param mode 面板模式，支持单选和多选模式。
 */
internal class SubmitClick(
    private val scope: CoroutineScope,
    private val selected: SnapshotStateList<ChannelRow>,
    private val onSubmit: (List<UbiChannel>) -> Unit,
    private val mode: UbiChannelsProviderPanelMode,
) : () -> Unit {

    /**
     * 调用提交操作。
     *
     * 在协程作用域中异步调用提交逻辑。
     */
    override fun invoke() {
        scope.launch {
            // invoke returns the launched job without joining it, so the caller does not wait for
            // goAhead to finish.
            goAhead(
                selected = selected,
                onSubmit = onSubmit,
                mode = mode
            )
        }
    }
}
