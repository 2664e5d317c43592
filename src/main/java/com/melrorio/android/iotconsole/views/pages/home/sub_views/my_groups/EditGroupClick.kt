/*
 * Click handler for editing: calling it launches a coroutine in scope, which builds an
 * EditGroupCoroutine from the captured context, index and states and runs it.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.entities.group.UbiGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EditGroupClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val index: Int,
    private val selectedItemIndex: MutableState<Int?>,
    private val groupsFiltered: MutableState<List<UbiGroup>?>,
    private val promptProviderState: State<UbiPromptProviderState>,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            // The prompt provider is passed as a State rather than its value, so the coroutine
            // reads whatever value it holds when it runs, not at click time.
            EditGroupCoroutine(
                context = context,
                index = index,
                selectedItemIndex = selectedItemIndex,
                groupsFiltered = groupsFiltered,
                promptProviderState = promptProviderState,
            ).invoke()
        }
    }
}
