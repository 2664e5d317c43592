/*
 * Suspending step that turns an index into a default rule and opens that rule's detail through
 * navigateToRuleDetail.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.entities.rule.getDefaultRules

internal class DefaultRuleNavigation(
    private val context: Context,
    private val channel: UbiChannel,
    private val index: Int,
    private val onNavigate: (String) -> Unit
) {
    suspend operator fun invoke() {
        // The rule is looked up when the coroutine runs, not when the row was drawn. A null
        // rules.value or an out-of-range index throws.
        val rule: UbiChannelRule = rules.value!!.getDefaultRules()[index]
        navigateToRuleDetail(context, channel, rule, onNavigate)
    }
}
