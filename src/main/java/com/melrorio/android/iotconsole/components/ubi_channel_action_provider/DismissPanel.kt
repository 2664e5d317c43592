/*
 * Adapts a dismiss callback to Function0, so invoking the object simply calls that callback.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

class DismissPanel(private val onClickDismiss: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        onClickDismiss()
    }
}
