/*
 * Wraps an optional row click so that it runs only when enabled. A disabled flag or a null action
 * does nothing.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_profile

internal class BuildRowAction(
    private val actionEnabled: Boolean,
    private val action: (() -> Unit)?
) : Function0<Unit> {
    override fun invoke() {
        if (actionEnabled) {
            action?.invoke()
        }
    }
}
