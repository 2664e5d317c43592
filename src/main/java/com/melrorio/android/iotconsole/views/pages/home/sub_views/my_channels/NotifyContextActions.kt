/*
 * Hands the current list of home context actions to the callback once, so later changes to the
 * state are not pushed by this call.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_home_context_actions.UbiHomeContextAction

internal fun notifyContextActions(
    onContextActionsChange: (List<UbiHomeContextAction>) -> Unit,
    contextActions: MutableState<List<UbiHomeContextAction>>,
) {
    onContextActionsChange.invoke(contextActions.value)
}
