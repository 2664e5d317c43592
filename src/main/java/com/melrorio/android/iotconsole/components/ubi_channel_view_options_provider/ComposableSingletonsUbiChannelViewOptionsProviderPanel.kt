/*
 * Provides a one-line Save label in the theme's primary-variant colour at 16 sp, with overflow cut
 * to an ellipsis.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

/**
 * As a RowScope lambda, it can be passed to any composable whose content slot runs in a row.
 */
internal val saveButtonLabel: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(id = R.string.Save), color = MaterialTheme.colors.primaryVariant,
      fontSize = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
}
