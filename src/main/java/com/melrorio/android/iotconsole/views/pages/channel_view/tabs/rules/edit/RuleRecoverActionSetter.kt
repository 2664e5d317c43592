package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm

/**
 * Used as a (Boolean) -> Unit callback. Each call writes the value and bumps the counter, even
 * when the value has not changed.
 */
internal class RuleRecoverActionSetter(
    private val ruleDataFormState: MutableState<UbiRuleDataForm>,
    private val reloadCounterState: MutableState<Int>,
) : ((Boolean) -> Unit) {

    override fun invoke(value: Boolean) {
        ruleDataFormState.value.recoverAction.value = value
        // Bump the counter so the form is recomposed with the new value
        reloadCounterState.value = reloadCounterState.value + 1
    }

}
