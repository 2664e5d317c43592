/*
 * Starts the background work for the my-channels screen. It first loads the saved sorting order,
 * then launches separate coroutines in the given scope. One collects generic events, one collects
 * channel-update events, and one reports the context actions.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.datastore.preferences.core.Preferences

import com.melrorio.android.iotconsole.components.ubi_home_context_actions.UbiHomeContextAction
import com.melrorio.android.iotconsole.entities.channel.v2.SortingOrder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal fun startChannelsEffects(
    scope: CoroutineScope,
    context: Context,
    preferenceKey: Preferences.Key<String>,
    sortingOrder: MutableState<SortingOrder>,
    viewModel: UbiMyChannelsListUiViewModel,
    uiState: State<UbiMyChannelsListUiState>,
    onContextActionsChange: (List<UbiHomeContextAction>) -> Unit,
    contextActions: MutableState<List<UbiHomeContextAction>>,
) {
    // The saved sorting order is loaded before the collectors start
    runBlocking { loadSavedSortingOrder(context, preferenceKey, sortingOrder) }
    // Each collector runs in its own coroutine because collecting suspends while the stream stays
    // open, which would hold up any later call made in the same coroutine.
    scope.launch { collectGenericEvents(viewModel, context) }
    scope.launch { collectEvents(viewModel, context, uiState) }
    // Context actions are reported once, from whatever the state holds when this coroutine runs.
    scope.launch { notifyContextActions(onContextActionsChange, contextActions) }
}
