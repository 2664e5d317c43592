/*
 * Fills a lazy list with a channel's rules from the shared rules state. Default rules come first,
 * then a custom-rules header, then either the user rules or an empty-data view. Each row is drawn
 * by a new DefaultRuleItem or UserRuleItem, called with its position inside its own group, so user
 * rule indices restart at zero. The scope, context, navigation callback and selected-index state
 * are passed to the row items unchanged.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.getDefaultRules
import com.melrorio.android.iotconsole.entities.rule.getUserRules
import kotlinx.coroutines.CoroutineScope

class UbiChannelRulesLazyContent(
    private val channel: UbiChannel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onNavigate: (route: String) -> Unit,
    private val selectedItemIndex: MutableState<Int?>
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // Default rules get no placeholder when there are none, and this throws if rules holds
        // null.
        if (rules.value!!.getDefaultRules().isNotEmpty()) {
            lazyColumn.items(
                count = rules.value!!.getDefaultRules().size,
                itemContent = { index -> with(DefaultRuleItem(channel, scope, context , onNavigate)) { invoke(index) } }
            )
        }

        // The header is always added, even when both groups are empty.
        lazyColumn.item { UbiChannelRulesLazyContentHeaderUserRules() }

        if (rules.value!!.getUserRules().isNotEmpty()) {
            lazyColumn.items(
                count = rules.value!!.getUserRules().size,
                itemContent = { index ->
                    with(UserRuleItem(channel, selectedItemIndex, scope, context, onNavigate)) { invoke(index) }
                }
            )
        } else {
            // With no user rules, a single placeholder row takes their place.
            lazyColumn.item {
                UbiChannelRulesLazyContentItemEmptyUserRules()
            }
        }
    }
}

/**
 * Title of the user rules section, between the default rules and the user rules.
 */
@Composable
private fun UbiChannelRulesLazyContentHeaderUserRules() {
    Text(
        text = stringResource(R.string.Rule_Category_Custom),
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 7.dp),
        color = MaterialTheme.colors.secondary
    )
}

/**
 * Takes the place of the user rules when the channel has none.
 */
@Composable
private fun UbiChannelRulesLazyContentItemEmptyUserRules() {
    UbiEmptyDataView()
}
