/*
 * Immutable UI state for the configure screen, one integer defaulting to zero.
 */
package com.melrorio.android.iotconsole.widgets.modes.icon3x3

data class UbiAppWidgetIcon3x3ModeConfigureUiState(
    val foo: Int = 0
)
