/*
 * Forwards each no-argument call straight to the wrapped dismiss callback.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

internal class DismissAction(
    private val onClickDismiss: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        onClickDismiss()
    }

}
