/*
 * Returns the dismiss callback unchanged, so the caller invokes it directly.
 */
package com.melrorio.android.iotconsole.views.pages.login

internal fun DismissAction(onDismissRequest: () -> Unit) = onDismissRequest
