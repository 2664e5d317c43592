/*
 * A () -> Unit callback that does nothing, for slots that need a handler.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view

object UbiChannelNoOpCallback : () -> Unit {
    override fun invoke() {
        // noop
    }
}
