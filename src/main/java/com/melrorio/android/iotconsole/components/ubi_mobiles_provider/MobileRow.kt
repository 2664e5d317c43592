/*
 * Holds one editable mobile string, with an id that is randomly generated per row unless one is
 * given.
 */
package com.melrorio.android.iotconsole.components.ubi_mobiles_provider

import java.util.UUID

data class MobileRow(
    val id: UUID = UUID.randomUUID(),
    var mobile: String
)
