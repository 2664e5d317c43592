/*
 * Defines a reusable row-scoped composable lambda that shows the localized Submit string as text,
 * so callers can pass it as slot content.
 */
package com.melrorio.android.iotconsole.components.ubi_2facode_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R

val submitLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.Submit))
}
