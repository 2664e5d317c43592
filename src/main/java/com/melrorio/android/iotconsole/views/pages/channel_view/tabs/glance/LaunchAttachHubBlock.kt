/*
 * Starts the attach-hub flow for a click by launching onClickAttachHubEntry in the supplied
 * coroutine scope. The launched call receives the context, the scan-code, prompt and photo-picker
 * provider State holders, and the channel.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance

import android.content.Context
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 点击添加板卡时触发
 */
class LaunchAttachHubBlock(
    private val scope: CoroutineScope,
    private val context: Context,
    private val scanCodeProviderState: State<UbiScanCodeProviderState>,
    private val promptProviderState: State<UbiPromptProviderState>,
    private val photoPickerState: State<UbiPhotoPickerState>,
    private val channel: UbiChannel,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // The invoke call returns as soon as the coroutine has been launched and does not wait for
        // the flow to finish. The flow's lifetime and cancellation therefore follow the scope, not
        // the caller.
        scope.launch {
            onClickAttachHubEntry(
                context = context,
                scanCodeProviderState = scanCodeProviderState,
                promptProviderState = promptProviderState,
                photoPickerState = photoPickerState,
                channel = channel,
            )
        }
    }
}
