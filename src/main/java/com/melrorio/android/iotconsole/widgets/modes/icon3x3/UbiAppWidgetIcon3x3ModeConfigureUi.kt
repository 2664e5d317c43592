/*
 * Composable entry point for this widget mode's configure screen; it passes the modifier, submit
 * callback and view model to the shared configure UI, with viewModel() supplying the default
 * model.
 */
package com.melrorio.android.iotconsole.widgets.modes.icon3x3

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import com.melrorio.android.iotconsole.widgets.UbiAppWidgetConfigureUi

@Composable
fun UbiAppWidgetIcon3x3ModeConfigureUi(
    modifier: Modifier = Modifier,
    onSubmit: (configuredWidgetState: String) -> Unit,
    model: UbiAppWidgetIcon3x3ModeConfigureUiViewModel = viewModel()
) {
    UbiAppWidgetConfigureUi(
        modifier = modifier,
        onSubmit = onSubmit,
        viewModel = model,
    )
}
