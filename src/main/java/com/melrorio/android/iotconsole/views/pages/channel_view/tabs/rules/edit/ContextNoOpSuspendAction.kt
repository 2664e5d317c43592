/*
 * A suspending Context action that returns at once and does nothing.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context

internal class ContextNoOpSuspendAction : suspend (Context) -> Unit {
    override suspend fun invoke(context: Context) {
        return
    }
}
