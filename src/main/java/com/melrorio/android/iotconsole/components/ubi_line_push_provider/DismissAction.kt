/*
 * Wraps the dismiss callback as a function object that forwards each call.
 */
package com.melrorio.android.iotconsole.components.ubi_line_push_provider

internal class DismissAction(private val onClickDismiss: () -> Unit) : () -> Unit {
    override fun invoke() {
        onClickDismiss()
    }
}
