/*
 * Shows the confirm button's label on one line, ellipsized if too long, in the theme's
 * primaryVariant colour at 16sp.
 */
package com.melrorio.android.iotconsole.components.ubi_gateways_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

@Composable
fun RowScope.OkButtonLabel(okButtonText: String) {
    // Only an empty string falls back to the Submit resource, so "" shows the default text and "
    // " shows blank spaces.
    val text = okButtonText.ifEmpty { stringResource(R.string.Submit) }
    Text(
        text,
        color = MaterialTheme.colors.primaryVariant,
        fontSize = 16.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
