package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

/**
 * Decorative icon: the null contentDescription means screen readers skip it.
 */
val fnDpIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.exclamationmark_arrow_triangle_2_circlepath),
        contentDescription = null,
        modifier = Modifier.size(30.dp)
    )
}

/**
 * The unit label is read from string resources during composition, so it follows the current
 * locale.
 */
val fnDpUnitMinutes: @Composable () -> Unit = {
    Text(
        text = stringResource(id = R.string.Date_Unit_Minutes),
        fontSize = 16.sp
    )
}
