package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

/**
 * It shares its drawable with the other frequency icons, and it is decorative, so accessibility
 * services skip it.
 */
val frequencyMinutesIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.exclamationmark_arrow_triangle_2_circlepath),
        contentDescription = null,
        modifier = Modifier.size(30.dp)
    )
}
