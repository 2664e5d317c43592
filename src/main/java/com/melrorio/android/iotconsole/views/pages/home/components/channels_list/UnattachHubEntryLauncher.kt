/*
 * Runs the unattach flow for the selected hub entry when invoked as a no-argument function. It
 * reads the selected channel from the shared Compose state, asks the user to confirm, shows a
 * loading indicator and runs UnattachHubChannelsAction on the IO dispatcher. On success it shows a
 * snackbar and sends a ChannelsChanged event. Errors other than a cancellation are shown through
 * the app's dialog dispatcher, and the selection is cleared however the flow ends.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_dialogs.events.UbiDialogEventDelegate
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

/**
 * Implements () -> Unit so an instance can be passed as a plain function value; invoke both reads
 * selectedItemIndex and resets it to null.
 */
class UnattachHubEntryLauncher(private val scope: CoroutineScope,
                               private val ubiParentChannel: UbiChannel?,
                               private val context: Context,
                               private val channelsToShow: MutableState<List<UbiChannel>?>,
                               private val selectedItemIndex: MutableState<Int?>
) : () -> Unit {

    /**
     * Returns at once, because all the work runs in a coroutine on scope.
     */
    override fun invoke() {
        scope.launch {

            // Any exception before the confirm dialog also lands in the catch below and is shown
            // as an error, including a NullPointerException from the !! reads when nothing is
            // selected.
            try {

                // Create name of the entry that is to be unattached.
                val entryNameToUnattach = channelsToShow.value!![selectedItemIndex.value!!].computedLabel

                // Check if the parent channel not found.
                if (ubiParentChannel == null) {
                    throw UbiError.UnexpectedWithMessage("Parent channel not found.")
                }

                // Resolve the selected channel as a hub entry.
                val ubiHubEntryToUnattach = channelsToShow.value!![selectedItemIndex.value!!].getAsHubEntry()
                    ?: throw UbiError.UnexpectedWithMessage("Parent channel not found.")

                (UbiApp.singleton.dialogEventDispatcher as UbiDialogEventDelegate).showConfirm(
                    message = context.getString(
                        R.string.Channel_Hub_Operation_UnattachEntry_Confirm,
                        entryNameToUnattach
                    ),
                    okButtonText = context.getString(R.string.Confirm)
                ).also { confirmed ->
                    if (! confirmed) throw UbiError.UserCancelled
                }

                // Shown only after confirmation, so declining never flashes the loading indicator.
                UbiApp.singleton.dialogEventDispatcher.showLoading()

                delay(500)

                // Do the unattach operation on IO thread.
                withContext(Dispatchers.IO) { UnattachHubChannelsAction(ubiParentChannel, context, ubiHubEntryToUnattach)() }

                UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Channel_Hub_Operation_UnattachEntry_Success))

                // Reached only if the action and the snackbar finish without throwing.
                UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)

            } catch (e: Exception) {
                // A declined confirmation throws UserCancelled, which ends the flow with no error
                // dialog.
                if (e !is UbiError.UserCancelled) {
                    UbiApp.singleton.dialogEventDispatcher.hideLoading()
                    UbiApp.singleton.dialogEventDispatcher.showError(context, e)
                }
            } finally {
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
                // Runs after success, cancellation and failure alike, so the list never keeps a
                // stale selection.
                selectedItemIndex.value = null
            }
        }
    }
}
