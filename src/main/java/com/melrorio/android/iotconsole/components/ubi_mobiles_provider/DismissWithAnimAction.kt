package com.melrorio.android.iotconsole.components.ubi_mobiles_provider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Runs onClickDismiss in a coroutine of the stored scope each time it is invoked.
 */
class DismissWithAnimAction(
    private val scope:CoroutineScope,
    private val onClickDismiss:()->Unit
):()->Unit{
    override fun invoke() {
        scope.async { onClickDismiss() }
    }
}
