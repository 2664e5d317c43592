/*
 * Function object that forwards every call to the wrapped dismiss callback.
 */
package com.melrorio.android.iotconsole.components.ubi_multiple_options_provider

private class DismissAction(private val onClickDismiss: () -> Unit) : () -> Unit {
    override fun invoke() = onClickDismiss()
}
