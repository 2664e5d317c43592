/*
 * Holds only an optional message, null by default.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.definitions

data class UbiSnackDefinition(
    val message: String? = null
)
