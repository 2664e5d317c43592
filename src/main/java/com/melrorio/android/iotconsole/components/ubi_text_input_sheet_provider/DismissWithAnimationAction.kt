/*
 * Packages a scope and dismiss callback as a no-argument function; each call passes both to
 * onClickDismissWithAnim.
 */
package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

import kotlinx.coroutines.CoroutineScope

internal class DismissWithAnimationAction(
    private val scope: CoroutineScope,
    private val onClickDismiss: () -> Unit
): () -> Unit {
    override fun invoke() {
        onClickDismissWithAnim(scope, onClickDismiss)
    }
}
