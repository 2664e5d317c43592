/*
 * Wraps a dismiss callback as a function object that forwards each call.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider

private class DismissAction(private val onClickDismiss: () -> Unit) : (() -> Unit) {
    override operator fun invoke() = onClickDismiss()
}
