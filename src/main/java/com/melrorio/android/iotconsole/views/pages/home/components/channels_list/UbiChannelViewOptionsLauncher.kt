/*
 * Works as a no-argument callback that launches a coroutine on the given scope, opens the
 * provider's view options for the channel at the selected index and waits for the outcome. A
 * submitted outcome is saved on the IO dispatcher, and then a channels-changed event and a success
 * snack follow. Any other outcome becomes a user-cancelled error, so every path ends in the same
 * catch and finally.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list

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

/**
 * Opens the view options of the selected channel, applies the submitted options
 * and always clears the selection afterwards.
 */
internal class UbiChannelViewOptionsLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val channelViewOptionsProviderState: State<UbiChannelViewOptionsProviderState>,
    private val channelsToShow: MutableState<List<UbiChannel>?>,
    private val selectedItemIndex: MutableState<Int?>,
) : () -> Unit {
    /**
     * Implementing () -> Unit lets an instance be passed wherever a plain callback is expected.
     */
    override fun invoke() {
        scope.launch {
            try {
                // Both the list and the index must be non-null here; otherwise the !! throws, and
                // the exception is reported through showError below.
                val outcome =
                    channelViewOptionsProviderState.value.open(
                        channelsToShow.value!![selectedItemIndex.value!!].computedLabel,
                        channelsToShow.value!![selectedItemIndex.value!!]
                    )
                if (outcome is UbiChannelViewOptionsProviderState.Result.Submit) {
                    withContext(Dispatchers.IO) {
                        // The event and snack only fire after this save returns, so listeners see
                        // the written fields.
                        saveChannelVPrefFields(
                            context,
                            outcome.fieldProperties,
                            channelsToShow,
                            selectedItemIndex
                        )
                    }
                    UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
                    UbiApp.singleton.dialogEventDispatcher.showSnack(
                        context.getString(R.string.Channel_ViewOptions_Operation_Update_Success)
                    )
                } else {
                    throw UbiError.UserCancelled
                }
            } catch (ex: Exception) {
                // A cancellation is expected and stays silent, while any other failure is shown to
                // the user.
                if (ex !is UbiError.UserCancelled)
                    UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
            } finally {
                selectedItemIndex.value = null
            }
        }
    }
}
