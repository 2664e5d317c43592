/*
 * Replaces the shared list with one lacking every row whose id matches the given row's id.
 */
package com.melrorio.android.iotconsole.components.ubi_emails_provider

import androidx.compose.runtime.MutableState

internal class RemoveEmailRowAction(private val emailRows: MutableState<List<EmailRow>>, private val emailRow: EmailRow) {
    operator fun invoke() {
        emailRows.value = emailRows.value.filter { it.id != emailRow.id }
    }

}
