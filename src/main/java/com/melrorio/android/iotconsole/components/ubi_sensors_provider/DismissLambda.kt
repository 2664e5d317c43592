/*
 * Wraps a dismiss callback as a function object that forwards each call.
 */
package com.melrorio.android.iotconsole.components.ubi_sensors_provider

private class DismissLambda(private val onClickDismiss: () -> Unit) : () -> Unit {
    override fun invoke() {
        onClickDismiss()
    }
}
