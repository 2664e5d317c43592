/*
 * A suspending action that takes an Android Context; calling it does nothing and returns at once.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import android.content.Context

internal class UbiChannelVirtualFieldContextAction : suspend (Context) -> Unit {

    override suspend fun invoke(context: Context) {
    }
}
