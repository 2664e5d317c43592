/*
 * Pairs an editable email string with a random UUID, so rows with equal text still compare
 * unequal.
 */
package com.melrorio.android.iotconsole.components.ubi_emails_provider

import java.util.UUID

data class EmailRow(
    val id: UUID = UUID.randomUUID(),
    var email: String
)
