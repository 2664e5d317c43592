/*
 * Holds two composable lambdas as top-level values. The first is a one-line Save label in the
 * primary-variant colour, typed with a RowScope receiver so it can fill a row slot. The second is
 * a 14 dp magnifying-glass icon with no accessibility label.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

/**
 * With softWrap off and maxLines set to 1, the label stays on a single line and ends in an
 * ellipsis when it is too wide.
 */
internal val lambda1: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.Save),
        color = MaterialTheme.colors.primaryVariant,
        fontSize = 16.sp,
        overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
    )
}

/**
 * With contentDescription set to null, accessibility services treat the icon as decorative.
 */
internal val lambda2: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.magnifyingglass),
        contentDescription = null,
        modifier = Modifier.size(14.dp),
    )
}
