/*
 * Wraps a no-argument callback so that invoking it just calls onClickDismiss.
 */
package com.melrorio.android.iotconsole.components.ubi_timezones_provider

private class DismissCallback(private val onClickDismiss: () -> Unit) : () -> Unit {
    override fun invoke() = onClickDismiss()
}
