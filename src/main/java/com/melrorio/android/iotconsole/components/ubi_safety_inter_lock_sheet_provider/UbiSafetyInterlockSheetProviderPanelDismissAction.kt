/*
 * Wraps a dismiss callback in a lambda that forwards every call.
 */
package com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider

private fun titleBarDismissAction(onDismissRequest: () -> Unit): () -> Unit = {
    onDismissRequest()
}
