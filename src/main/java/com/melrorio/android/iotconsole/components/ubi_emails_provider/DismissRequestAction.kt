/*
 * Wraps a dismiss callback so that calling the object runs it.
 */
package com.melrorio.android.iotconsole.components.ubi_emails_provider

internal class DismissRequestAction(private val onDismissRequest: () -> Unit) {
    operator fun invoke() {
        onDismissRequest()
    }
}
