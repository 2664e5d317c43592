/*
 * Forwards a search bar tap to the top bar's shared search handler, run in a coroutine on the
 * given scope. The top bar, navigation callback, context, reload counter and search request
 * callback are passed through unchanged.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 搜索栏点击
 */
class SearchBarClickAction(
    private val scope: CoroutineScope,
    private val onSearchRequest: suspend (UbiSearchProviderPanelDataSheet?) -> Unit,
    private val searchProviderState: State<UbiSearchProviderState>,
    private val bar: UbiHomeViewTopBar,
    private val onNavigate: (String) -> Unit,
    private val context: Context,
    private val reloadCounter: MutableState<Int>
) :
    () -> Unit {
    override fun invoke() {
        scope.launch {
            // The search provider state's value is read once, when the coroutine starts. The
            // handler therefore gets a snapshot of that state and not the State holder, so later
            // updates do not reach it.
            UbiHomeViewTopBar.onClickSearchBar(
                bar, onNavigate, context,
                scope,
                reloadCounter,
                onSearchRequest,
                searchProviderState.value
            )
        }
    }
}
