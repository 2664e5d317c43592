/*
 * A no-argument callable that, when invoked, launches a coroutine on the supplied scope to show
 * the view-options dialog for the channel at the selected index. A submitted result is saved on
 * the IO dispatcher, then a channels-changed event and a success snack follow. Any other dialog
 * result becomes a user cancellation, which exits quietly, while other exceptions are shown as an
 * error. The caller must set the selected index before invoking.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider.UbiChannelViewOptionsProviderState
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedLabel
import com.melrorio.android.iotconsole.services.error.UbiError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Opens the view options for the selected channel and clears the selection when done.
class OpenChannelOptionsAction(
    private val scope: CoroutineScope,
    private val channels: List<UbiChannel>,
    private val context: Context,
    private val channelViewOptionsProviderState: State<UbiChannelViewOptionsProviderState>,
    private val selectedItemIndex: MutableState<Int?>,
) : () -> Unit {
    /**
     * Returns at once; all work, including clearing the selection, happens later inside the
     * launched coroutine.
     */
    override fun invoke() {
        scope.launch {
            try {
                try {
                    // A null or out-of-range selected index throws here; the outer catch shows
                    // that as an error, and the finally block still resets the selection.
                    val r = channelViewOptionsProviderState.value.open(
                        title = channels[selectedItemIndex.value!!].computedLabel,
                        channel = channels[selectedItemIndex.value!!],
                    )

                    when (r) {
                        is UbiChannelViewOptionsProviderState.Result.Submit -> {
                            val fieldProperties = r.fieldProperties

                            // The save runs off the main thread, and the event and snack below
                            // wait until it returns without throwing.
                            withContext(Dispatchers.IO) {
                                saveChannelVPrefFields(
                                    channels = channels,
                                    context = context,
                                    channelVPrefFieldProperties = fieldProperties,
                                    selectedItemIndexState = selectedItemIndex,
                                )
                            }

                            UbiEventSystem.singleton.sendGeneric(event = UbiGenericEvent.ChannelsChanged)

                            UbiApp.singleton.dialogEventDispatcher.showSnack(
                                message = context.getString(R.string.Channel_ViewOptions_Operation_Update_Success),
                            )
                        }

                        else -> throw UbiError.UserCancelled
                    }
                } catch (e: Exception) {
                    // Cancellation, including the one raised for any non-submit result, is silent;
                    // everything else gets an error dialog.
                    if (e !is UbiError.UserCancelled) {
                        UbiApp.singleton.dialogEventDispatcher.showError(
                            context = context,
                            error = e,
                        )
                    }
                }
            } finally {
                // Runs on every path, so the selection never stays set after the dialog closes.
                selectedItemIndex.value = null
            }
        }
    }
}
