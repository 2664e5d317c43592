/*
 * Unattaches the selected hub entry from its parent hub channel. It is a no-argument function
 * object, so the UI can pass it as a click handler. invoke runs in a coroutine: confirm dialog,
 * loading, unattach on IO, success snack, then a ChannelsChanged event. The selection state is
 * shared with the caller and is cleared on every exit path.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.getAsHubEntry
import com.melrorio.android.iotconsole.entities.channel.v2.computedLabel
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// region UnattachEntryAction

/**
 * A functor responsible for unattaching operation actions.
 *
 */
internal class UnattachEntryAction(
    private val scope: CoroutineScope,
    private val channels: List<UbiChannel>,
    private val ubiParentChannel: UbiChannel?,
    private val context: Context,
    private val selectedItemIndexState: MutableState<Int?>
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            try {
                // The label is read first so the confirm message can name the entry; a null
                // selection throws here and the catch below reports it.
                val entryLabel = channels[selectedItemIndexState.value!!].computedLabel

                val parentHubChannel =
                    ubiParentChannel ?: throw  UbiError.UnexpectedWithMessage("Parent channel not found.")
                val entry = channels[selectedItemIndexState.value!!].getAsHubEntry()
                    ?: throw UbiError.UnexpectedWithMessage("Parent channel not found.")

                if (UbiApp.singleton.dialogEventDispatcher.showConfirm(
                        message = context.getString(
                            R.string.Channel_Hub_Operation_UnattachEntry_Confirm,
                            entryLabel
                        ),
                        okButtonText = context.getString(R.string.Confirm)
                    ) == false
                )
                    // Declining throws UserCancelled; the catch shows no error for it, and finally
                    // still clears the selection.
                    throw UbiError.UserCancelled

                UbiApp.singleton.dialogEventDispatcher.showLoading()

                // Pauses 500 ms after the loading dialog appears and before the unattach call
                // starts.
                delay(500)

                // Only the unattach call runs on the IO dispatcher; the dialog calls before and
                // after it run in the scope's own context.
                withContext(Dispatchers.IO) {
                    unAttachHubChannelsAction(parentHubChannel, context, entry)
                }

                UbiApp.singleton.dialogEventDispatcher.showSnack(
                    context.getString(R.string.Channel_Hub_Operation_UnattachEntry_Success)
                )

                // 发送更新通知
                UbiEventSystem.singleton.sendGeneric(
                    UbiGenericEvent.ChannelsChanged
                )
            } catch (e: Exception) {
                // Any failure other than a user cancel, including a missing parent or entry, is
                // shown as an error dialog.
                if (e !is UbiError.UserCancelled) {
                    UbiApp.singleton.dialogEventDispatcher.hideLoading()
                    UbiApp.singleton.dialogEventDispatcher.showError(context, e)
                }
            } finally {
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
                // The index is reset on success, failure and cancel alike, so each action needs a
                // new selection.
                selectedItemIndexState.value = null
            }
        }
    }
}


// endregion UnattachEntryAction
