/*
 * Turns the map-track action into a no-argument function that launches onClickMapTrack with the
 * page navigation callback.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import com.melrorio.android.iotconsole.views.pages.channel_view.Page
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MapTrackLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val ubiNavigateChannelPage: (Page) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // No dispatcher is given, so the coroutine runs on the scope's own context.
        scope.launch {
            onClickMapTrack(
                context,
                ubiNavigateChannelPage,
            )
        }
    }
}
