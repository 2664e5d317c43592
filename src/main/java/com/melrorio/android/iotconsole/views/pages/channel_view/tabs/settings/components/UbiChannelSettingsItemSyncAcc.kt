package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

/**
 * This is a composable slot value, not a function, and its null contentDescription keeps screen
 * readers from announcing it.
 */
val syncAccIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.sensor_tag_radiowaves_forward),
        contentDescription = null,
        modifier = Modifier.size(30.dp)
    )
}
