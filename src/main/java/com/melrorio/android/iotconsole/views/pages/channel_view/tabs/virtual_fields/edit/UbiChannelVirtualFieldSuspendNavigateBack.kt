/*
 * Wraps a plain callback as a suspending function; invoke calls onNavigateBack directly and never
 * suspends.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

internal class UbiChannelVirtualFieldSuspendNavigateBack(private val onNavigateBack: () -> Unit) : suspend () -> Unit {

    override suspend fun invoke() {
        onNavigateBack()
    }
}
