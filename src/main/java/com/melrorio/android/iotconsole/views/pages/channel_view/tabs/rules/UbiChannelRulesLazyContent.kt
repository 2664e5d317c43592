package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.getDefaultRules
import com.melrorio.android.iotconsole.entities.rule.getUserRules
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the rules list as LazyColumn content: default rules first, then a user-rules header that
 * always appears, then either the user rules or one empty-state item.
 */
class UbiChannelRulesLazyContent(
    private val channel: UbiChannel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onNavigate: (route: String) -> Unit,
    private val selectedItemIndex: MutableState<Int?>
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // rules.value must be non-null whenever this runs, since each !! throws otherwise.
        if (getDefaultRules(rules.value!!).isNotEmpty()) {
            lazyColumn.items(
                count = getDefaultRules(rules.value!!).size,
                itemContent = DefaultRulesItemContent(channel, scope, context , onNavigate)
            )
        }

        lazyColumn.item { UbiChannelRulesLazyContentHeaderUserRules() }

        if (getUserRules(rules.value!!).isNotEmpty()) {
            lazyColumn.items(
                count = getUserRules(rules.value!!).size,
                itemContent = UserRulesItemContent(
                    channel,
                    selectedItemIndex,
                    scope,
                    context,
                    onNavigate,
                )
            )
        } else {
            lazyColumn.item {
                UbiChannelRulesLazyContentItemEmptyUserRules()
            }
        }
    }
}
