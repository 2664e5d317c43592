/*
 * Draws one default rule as a row of a lazy list. The invoke extension picks the rule at the given
 * index from the default rules and counts it as on only when its status is ENABLED. It passes both
 * to UbiChannelRuleItemView. A tap starts DefaultRuleLaunch with the same index, and a long press
 * runs NoOpAction.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.entities.rule.getDefaultRules
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleStatus
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.components.UbiChannelRuleItemView
import kotlinx.coroutines.CoroutineScope

class DefaultRuleItem internal constructor(
    private val channel: UbiChannel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onNavigate: (route: String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws when rules.value is null or when index falls outside the default rules.
        val rule: UbiChannelRule = rules.value!!.getDefaultRules()[index]
        val isEnabled = rules.value!!.getDefaultRules()[index].ruleStatus == UbiChannelRuleStatus.ENABLED
        UbiChannelRuleItemView(
            channel = channel,
            rule = rule,
            ruleStatus = isEnabled,
            onTap = DefaultRuleLaunch(scope, context, channel, index, onNavigate),
            onLongPress = NoOpAction
        )
    }
}
