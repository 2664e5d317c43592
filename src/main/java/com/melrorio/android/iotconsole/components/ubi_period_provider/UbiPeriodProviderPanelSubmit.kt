package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.runtime.MutableState
import java.util.Date

/**
 * Returns a callback that, when invoked, reads the current mode and passes it with the begin and
 * end states and onSubmit to goAhead.
 */
fun submitAction(
    onSubmit: (period: UbiPeriodProviderPanelPeriod) -> Unit,
    modeState: MutableState<UbiPeriodProviderPanelMode>,
    beginState: MutableState<Date>,
    endState: MutableState<Date>
): () -> Unit = {
    goAhead(
        begin = beginState,
        end = endState,
        mode = modeState.value,
        onSubmit = onSubmit
    )
}
