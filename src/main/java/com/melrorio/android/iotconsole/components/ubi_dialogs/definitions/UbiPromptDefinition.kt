/*
 * Prompt data; only okButtonCallback is required.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.definitions

data class UbiPromptDefinition(
    val message: String? = null,
    val label: String? = null,
    val value: String? = null,
    val okButtonText: String? = null,
    val okButtonCallback: (String) -> Unit,
    val okDismissCallback: () -> Unit = {}
)
