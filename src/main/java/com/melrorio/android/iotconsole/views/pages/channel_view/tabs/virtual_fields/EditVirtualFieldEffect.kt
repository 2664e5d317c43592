/*
 * A suspend function object that, when invoked, calls editVirtualField with only the channel and
 * the stored navigation callback.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

private class EditVirtualFieldEffect(
    private val channel: UbiChannel,
    private val onNavigate: (String) -> Unit
) : suspend () -> Unit {
    override suspend fun invoke() {
        editVirtualField(channel, onNavigate = onNavigate)
    }
}
