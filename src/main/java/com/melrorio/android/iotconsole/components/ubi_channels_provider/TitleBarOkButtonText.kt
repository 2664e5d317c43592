/*
 * Draws the title bar's confirm label as one line in the theme's primaryVariant color, cutting off
 * text that does not fit with an ellipsis.
 */
package com.melrorio.android.iotconsole.components.ubi_channels_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

@Composable
internal fun RowScope.TitleBarOkButtonText(
    okButtonText: String,
) {
    // An empty okButtonText falls back to the Submit string resource, while blank text such as a
    // single space is kept as is.
    val buttonText = okButtonText.ifEmpty { stringResource(R.string.Submit) }
    Text(
        text = buttonText,
        color = MaterialTheme.colors.primaryVariant,
        fontSize = 16.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
