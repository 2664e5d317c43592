/*
 * Immutable alert data: title defaults to empty, plus a required dismiss callback.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.definitions

data class UbiAlertDefinition(
    val title: String = "",
    val message: String,
    val onDismissText: String? = null,
    val onDismiss: () -> Unit
)
