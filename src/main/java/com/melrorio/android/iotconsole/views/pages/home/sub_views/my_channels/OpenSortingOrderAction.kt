/*
 * Wraps opening the sorting dialog as a function object that takes the prompt provider state.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenSortingOrderAction(
    private val scope: CoroutineScope,
    private val isPresentedSortingOrder: MutableState<Boolean>
) : Function1<UbiPromptProviderState, Unit> {
    override fun invoke(it: UbiPromptProviderState) {
        // The argument is ignored; the flag is set inside a coroutine launched on the given scope
        // rather than directly in invoke.
        scope.launch { isPresentedSortingOrder.value = true }
    }
}
