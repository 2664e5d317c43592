/*
 * Renders the localized OK string as single-line button text in the theme's primaryVariant color
 * at 16sp, with any overflow cut to an ellipsis.
 */
package com.melrorio.android.iotconsole.components.ubi_languages_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

@Composable
fun RowScope.UbiLanguagesProviderPanelButtonText() {
    Text(
        text = stringResource(id = R.string.OK),
        color = MaterialTheme.colors.primaryVariant,
        fontSize = 16.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1)
}
