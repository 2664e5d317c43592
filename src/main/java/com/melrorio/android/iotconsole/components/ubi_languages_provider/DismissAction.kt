/*
 * Wraps onClickDismiss in a new lambda that calls it when invoked.
 */
package com.melrorio.android.iotconsole.components.ubi_languages_provider

private fun dismissAction(onClickDismiss: () -> Unit) : () -> Unit {
    return { onClickDismiss() }
}
