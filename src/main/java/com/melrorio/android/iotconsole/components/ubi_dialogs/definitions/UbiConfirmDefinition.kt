/*
 * Confirm data with two required callbacks and no defaults except the title.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.definitions

data class UbiConfirmDefinition(
     val title: String? = null,
     val message: String,
     val okButtonText: String,
     val okButtonCallback: () -> Unit,
     val okDismissCallback: () -> Unit,
     val cancelButtonText: Int
)
