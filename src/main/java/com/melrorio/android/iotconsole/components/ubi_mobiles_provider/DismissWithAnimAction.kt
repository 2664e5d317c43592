package com.melrorio.android.iotconsole.components.ubi_mobiles_provider

import kotlinx.coroutines.CoroutineScope

/**
 * Calls onClickDismissWithAnim with the stored scope and callback each time it is invoked.
 */
class DismissWithAnimAction(
    private val scope:CoroutineScope,
    private val onClickDismiss:()->Unit
):()->Unit{
    override fun invoke() {
        onClickDismissWithAnim(
            scope,
            onClickDismiss
        )
    }
}
