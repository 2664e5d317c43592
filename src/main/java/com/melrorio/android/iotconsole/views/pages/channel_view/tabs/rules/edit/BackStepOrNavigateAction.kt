package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import androidx.compose.runtime.MutableState

internal class BackStepOrNavigateAction(
    private val onNavigateBack: () -> Unit,
    private val currentStep: MutableState<RuleEditStep>,
    private val reloadCounter: MutableState<Int>
): () -> Unit {
    // From the second step, go back to the first one and trigger a reload; otherwise leave the page.
    override fun invoke() {
        if (currentStep.value == RuleEditStep.Part2) {
            currentStep.value = RuleEditStep.Part1
            // Each back step gives the counter a new value, so anything keyed on it reruns; every
            // other step leaves the page.
            reloadCounter.value += 1
        } else {
            onNavigateBack()
        }
    }
}
