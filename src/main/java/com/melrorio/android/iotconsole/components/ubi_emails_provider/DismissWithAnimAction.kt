/*
 * Adapts a dismiss callback into a no-argument function that passes it, with the stored scope, to
 * onClickDismissWithAnim.
 */
package com.melrorio.android.iotconsole.components.ubi_emails_provider

import kotlinx.coroutines.CoroutineScope

internal class DismissWithAnimAction(
    private val animateScope: CoroutineScope,
    private val onClickDismiss: () -> Unit
) : () -> Unit {
    override operator fun invoke() {
        onClickDismissWithAnim(animateScope, onClickDismiss)
    }
}
