/*
 * A suspending action whose only work is calling the supplied navigate-back callback.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

internal class NavigateBackSuspendAction(private val onNavigateBack: () -> Unit): suspend () -> Unit {
    override suspend fun invoke() {
        onNavigateBack()
    }
}
