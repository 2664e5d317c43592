/*
 * Wraps a row's optional action so that a click does nothing when the row is disabled or has no
 * action.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_settings

internal class BuildRowAction(
    private val actionEnabled: Boolean,
    private val action: (() -> Unit)?,
) : () -> Unit {

    override fun invoke() =
        if (actionEnabled)
            action?.invoke() ?: Unit
        else
            Unit
}
