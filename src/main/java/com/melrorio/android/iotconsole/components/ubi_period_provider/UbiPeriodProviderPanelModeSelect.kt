package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.runtime.MutableState

/**
 * Returns a callback that sets the shared mode state to the captured mode.
 */
fun modeSelectAction(
    m: UbiPeriodProviderPanelMode,
    modeState: MutableState<UbiPeriodProviderPanelMode>
): () -> Unit = {
    modeState.value = m
}
