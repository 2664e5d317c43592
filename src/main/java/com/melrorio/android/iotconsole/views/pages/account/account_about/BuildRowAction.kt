package com.melrorio.android.iotconsole.views.pages.account.account_about

/**
 * Like a delegate, performs an action if the boolean is true
 */
internal class BuildRowAction(
    private val actionEnabled: Boolean,
    private val action: (() -> Unit)?
) : () -> Unit {
    /**
     * A disabled row, or a null action, does nothing when invoked.
     */
    override fun invoke() {
        if (actionEnabled) {
            action?.invoke()
        }
    }
}
