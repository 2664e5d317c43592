/*
 * Holds row content for a Compose button that shows the localized Bluetooth settings label as
 * text.
 */
package com.melrorio.android.iotconsole.components.ubi_open_settings_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R

val bluetoothButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.OpenSettingsType_Bluetooth))
}
