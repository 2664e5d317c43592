/*
 * Builds a no-argument click handler that passes the scope and dismiss callback to
 * onClickDismissWithAnim.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import kotlinx.coroutines.CoroutineScope

internal fun dismissClickAction(
    animateScope: CoroutineScope,
    onClickDismiss: () -> Unit,
): () -> Unit = {
    onClickDismissWithAnim(animateScope, onClickDismiss)
}
