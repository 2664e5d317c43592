/*
 * A Boolean switch callback that stores the value in the form's rStartEndEnabled state and then
 * increments reloadCounter.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm

class RuleEditPart2ReloadHandler(
    private val ruleDataForm: MutableState<UbiRuleDataForm>,
    private val reloadCounter: MutableState<Int>
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        ruleDataForm.value.rStartEndEnabled.value = enabled
        // The increment gives the counter a new value even when enabled is unchanged, so readers
        // of reloadCounter still recompose.
        reloadCounter.value ++
    }

}
