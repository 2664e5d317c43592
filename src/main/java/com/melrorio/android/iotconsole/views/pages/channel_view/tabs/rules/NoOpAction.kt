/*
 * Callback that ignores its call, used where a row needs no long-press action.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

internal object NoOpAction : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
