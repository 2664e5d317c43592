/*
 * Wraps a submit action as a no-argument callback: each call launches a coroutine in animateScope
 * that emits a Submit result for option.
 */
package com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 提交数据
internal class LaunchSubmit(
    private val animateScope: CoroutineScope,
    private val providerState: UbiSystemConfirmationsProviderState,
    private val option: UbiSystemConfirmationsProviderState.Option
) : () -> Unit {
    override fun invoke() {
        animateScope.launch { providerState.submitOptionEmitter(option) }
    }
}
