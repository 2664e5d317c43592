/*
 * Suspending callback that forwards the context actions list to onContextActionsChange. The state
 * is read on each invocation, not at construction, so the list the state holds at that moment is
 * sent.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_home_context_actions.UbiHomeContextAction

import kotlinx.coroutines.CoroutineScope

internal class UbiMyGroupsContextActionsNotifier(
  private val onContextActionsChange: (List<UbiHomeContextAction>) -> Unit,
  private val contextActions: MutableState<List<UbiHomeContextAction>>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    onContextActionsChange(contextActions.value)
  }
}
