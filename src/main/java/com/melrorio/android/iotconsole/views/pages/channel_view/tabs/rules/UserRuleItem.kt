/*
 * Draws one user rule as a row of a lazy list. The rule at the index among the user rules shows as
 * on only when its status is ENABLED. A tap starts UserRuleLaunch to open its detail. A long press
 * writes the index into selectedItemIndex through SelectIndexAction, and that state is shared with
 * whoever supplied it.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.entities.rule.getUserRules
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleStatus
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.components.UbiChannelRuleItemView
import kotlinx.coroutines.CoroutineScope

class UserRuleItem internal constructor(
    private val channel: UbiChannel,
    private val selectedItemIndex: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onNavigate: (route: String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws when rules.value is null or when index falls outside the user rules.
        val rule: UbiChannelRule = rules.value!!.getUserRules()[index]
        val isEnabled = rules.value!!.getUserRules()[index].ruleStatus == UbiChannelRuleStatus.ENABLED

        // Built anew on each recomposition, unlike the long-press action below.
        val getAction = UserRuleLaunch(scope, context, channel, index, onNavigate)

        // Keyed on the state and the index, so the same action object is kept across
        // recompositions until either one changes.
        val getAlternativeAction = remember(selectedItemIndex, index) {
            SelectIndexAction(index, selectedItemIndex)
        }

        UbiChannelRuleItemView(
            channel = channel,
            rule = rule,
            ruleStatus = isEnabled,
            onTap = getAction,
            onLongPress = getAlternativeAction,
        )
    }
}
