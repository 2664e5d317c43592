/*
 * Wraps a dismiss callback so that invoking this object calls onClickDismissWithAnim with the
 * stored scope and callback.
 */
package com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider

import kotlinx.coroutines.CoroutineScope

internal class SafetyInterlockDismissAction(
    private val animateScope: CoroutineScope,
    private val onClickDismiss: () -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        onClickDismissWithAnim(animateScope, onClickDismiss)
    }
}
