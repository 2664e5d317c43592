/*
 * Wraps option in a Submit result and emits it on the state's result, suspending as emit does.
 */
package com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider

internal suspend fun UbiSystemConfirmationsProviderState.submitOptionEmitter(option: UbiSystemConfirmationsProviderState.Option) =
    result.emit(UbiSystemConfirmationsProviderState.Result.Submit(option))
