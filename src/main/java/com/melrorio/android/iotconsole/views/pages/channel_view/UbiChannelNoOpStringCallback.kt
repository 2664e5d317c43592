/*
 * A (String) -> Unit callback that ignores its argument and does nothing.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view

object UbiChannelNoOpStringCallback : (String) -> Unit {
    override fun invoke(p1: String) {
        // noop
    }
}
