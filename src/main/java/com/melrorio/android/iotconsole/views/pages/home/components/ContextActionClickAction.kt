/*
 * Runs a home context action picked from a menu: it first closes the additional menu through the
 * shared expanded state, then starts the action's suspending work in the given scope.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.components.ubi_home_context_actions.UbiHomeContextAction
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 上下文操作点击：在协程中以当前提示状态执行该操作
 */
class ContextActionClickAction(
    private val scope: CoroutineScope,
    private val additionalContextActionMenuExpanded: MutableState<Boolean>,
    private val contextAction: UbiHomeContextAction,
    private val promptProviderState: State<UbiPromptProviderState>,
) : () -> Unit {
    override fun invoke() {
        additionalContextActionMenuExpanded.value = false
        // Closing before the launch hides the menu at once, even if the action suspends for a long
        // time.
        scope.launch {
            // The prompt state is read when the coroutine runs, not when this callback was built,
            // so the action sees the latest value.
            contextAction.action(promptProviderState.value)
        }
    }
}
