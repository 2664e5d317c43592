/*
 * Wraps a plain callback as a function object; calling it calls onNavigateBack once.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

internal class UbiChannelVirtualFieldNavigateBack(private val onNavigateBack: () -> Unit) : () -> Unit {

    override fun invoke() {
        onNavigateBack()
    }
}
