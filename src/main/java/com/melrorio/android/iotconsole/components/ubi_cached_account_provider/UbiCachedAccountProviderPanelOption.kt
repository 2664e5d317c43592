/*
 * Presents one cached account to the panel by reading its display fields from the wrapped record
 * and resolving the server description through a Context.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

import android.content.Context
import com.melrorio.android.iotconsole.services.auth.UbiAuthCacheService
import java.util.UUID

data class UbiCachedAccountProviderPanelOption(
  val raw: UbiAuthCacheService.CachedAccount,
) {
  // A fresh id is generated on every access
  val id: UUID get() = UUID.randomUUID()
  /**
   * Equality and hashing come from raw alone, because these getters are not constructor
   * properties.
   */
  val label: String get() = raw.label
  val username: String get() = raw.username
  val mobile: String get() = raw.mobile
  val email: String get() = raw.email

  fun server(context: Context): String =
    raw.server.description(context)
}
