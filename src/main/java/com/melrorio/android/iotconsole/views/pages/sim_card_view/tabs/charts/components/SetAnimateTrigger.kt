/*
 * Sets the shared flag to true so that composables reading it recompose; the function never
 * suspends.
 */
package com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts.components

import androidx.compose.runtime.MutableState

internal suspend fun setAnimateTrigger(animateTrigger: MutableState<Boolean>) {
    animateTrigger.value = true
}
