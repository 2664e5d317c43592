/*
 * Click action that emits a Submit result carrying option into the provider state's result.
 */
package com.melrorio.android.iotconsole.components.ubi_picker_provider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UbiPickerSubmitAction(
    private val animateScope: CoroutineScope,
    private val providerState: UbiPickerProviderState,
    private val option: UbiPickerProviderState.Option
) : () -> Unit {

    override fun invoke() {
        // Launching lets this non-suspending invoke return at once while the emission runs in
        // animateScope.
        animateScope.launch {
            providerState.result.emit(
                value = UbiPickerProviderState.Result.Submit(option)
            )
        }
    }
}
