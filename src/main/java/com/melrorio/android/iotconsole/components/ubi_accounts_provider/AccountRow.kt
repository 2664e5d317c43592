/*
 * Wraps a mutable account with a random UUID that is fixed once per row instance.
 */
package com.melrorio.android.iotconsole.components.ubi_accounts_provider

import com.melrorio.android.iotconsole.entities.account.UbiAccount
import java.util.UUID

data class AccountRow(var account: UbiAccount) {
    val id: UUID = UUID.randomUUID()
}
