/*
 * Wraps a dismiss callback as a no-argument function that forwards to it.
 */
package com.melrorio.android.iotconsole.components.ubi_accounts_provider

internal class DismissOnClick(
    private val onClickDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onClickDismiss()
    }
}
