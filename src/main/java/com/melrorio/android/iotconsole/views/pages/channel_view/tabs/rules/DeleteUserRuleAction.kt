/*
 * Callable that, on the IO dispatcher, clears the selection, then looks up the user rule at its
 * index and hands it to deleteRule.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.rule.getUserRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteUserRuleAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val index: Int,
    private val selectedItemIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        scope.launch(Dispatchers.IO) {
            // The selection is reset before the lookup, so it stays cleared even if the lookup
            // below throws.
            selectedItemIndex.value = null
            // index counts only within the user rules, and this throws if rules holds null.
            val rule = rules.value!!.getUserRules()[index]
            deleteRule(context, rule)
        }
    }
}
