package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

/**
 * This is an icon slot lambda that can only be invoked from composable code, and screen readers
 * skip it.
 */
val moduleResistanceIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.slider_vertical_3),
        contentDescription = null,
        modifier = Modifier.size(30.dp)
    )
}
