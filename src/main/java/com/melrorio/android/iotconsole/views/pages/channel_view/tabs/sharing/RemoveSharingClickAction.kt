/*
 * Turns a sharing removal into a plain click callback. Each invoke starts a coroutine in the given
 * scope and runs a fresh RemoveSharingAction there, so the click returns at once and the removal
 * finishes later.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RemoveSharingClickAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val index: Int,
    private val channel: UbiChannel,
    private val selectedItemIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        // Dispatchers.IO runs the suspend removal off the calling thread, and each click launches
        // its own separate job.
        scope.launch(Dispatchers.IO) {
            RemoveSharingAction(
                context,
                index,
                channel,
                selectedItemIndex
            )()
        }
    }

}
