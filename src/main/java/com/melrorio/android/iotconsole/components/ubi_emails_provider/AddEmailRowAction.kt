/*
 * Appends one empty email row to the shared list when invoked, unless the list is already full.
 */
package com.melrorio.android.iotconsole.components.ubi_emails_provider

import androidx.compose.runtime.MutableState

internal class AddEmailRowAction(
    private val maxEmailAllowed: Int,
    private val emailRows: MutableState<List<EmailRow>>
) : () -> Unit {
    override operator fun invoke() {
        // For example, with a cap of 3 and three rows already present, the call does nothing.
        if (emailRows.value.size < maxEmailAllowed) {
            emailRows.value = emailRows.value + EmailRow(email = "")
        }
    }
}
