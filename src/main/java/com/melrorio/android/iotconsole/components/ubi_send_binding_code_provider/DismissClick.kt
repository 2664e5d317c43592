/*
 * Wraps a dismiss callback as a no-argument function object that forwards each call unchanged.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

internal class DismissClick(
    private val onClickDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onClickDismiss()
    }
}
