package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

/**
 * This is a slot lambda that can only be invoked from composable code, and the null description
 * hides the icon from screen readers.
 */
val frequencyMillisecondsIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.exclamationmark_arrow_triangle_2_circlepath),
        contentDescription = null,
        modifier = Modifier.size(30.dp)
    )
}
