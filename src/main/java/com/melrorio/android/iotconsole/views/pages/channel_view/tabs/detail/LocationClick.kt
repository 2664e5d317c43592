/*
 * Binds a context, a channel and a map-picker state holder into a suspend call that forwards them
 * to onClickLocation.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.components.ubi_map_picker_provider.UbiMapPickerProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

internal class LocationClick(
    private val context: Context,
    private val channel: UbiChannel,
    private val mapPickerProviderState: State<UbiMapPickerProviderState>,
) {
    /**
     * The State is unwrapped only at call time, so each call passes the current map picker state.
     */
    suspend operator fun invoke() {
        onClickLocation(
            context,
            channel,
            mapPickerProviderState.value,
        )
    }
}
